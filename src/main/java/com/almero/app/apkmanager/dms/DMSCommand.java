package com.almero.app.apkmanager.dms;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.lang.reflect.Constructor;

/**
 * One remote-management command from the DMS server. The server message (getDmsMsg) makes one of
 * the five subclasses; DMSTask queues it and DMSCommandService runs it. It travels to the service
 * as the intent extra "data": the parcel begins with the subclass name, so CREATOR rebuilds the
 * right subclass through its (Parcel) constructor.
 */
public abstract class DMSCommand implements Parcelable {
	protected static final String TAG = "DMSCommand";

	private int mIndex;
	private int mCommand;
	private String mReturnPhone;
	private String mPassword;
	private byte mIsSmsType;
	private int mState;
	private int mDelMask;
	private String mHoldString;

	public DMSCommand(int index, int command, String returnPhone, String password, byte isSmsType) {
		mIndex = index;
		mCommand = command;
		mReturnPhone = returnPhone;
		mPassword = password;
		mIsSmsType = isSmsType;
	}

	/** Reads the fields in the order writeToParcel writes them after the class name. */
	public DMSCommand(Parcel source) {
		mIndex = source.readInt();
		mCommand = source.readInt();
		mReturnPhone = source.readString();
		mPassword = source.readString();
		mIsSmsType = source.readByte();
		mState = source.readInt();
		mDelMask = source.readInt();
		mHoldString = source.readString();
	}

	public abstract void run(Context context);

	protected void log(String s) {
		Log.d(TAG, s);
	}

	public int getIndex() {
		return mIndex;
	}

	public int getCommand() {
		return mCommand;
	}

	public String getReturnPhone() {
		return mReturnPhone;
	}

	/** Never null, so the subclasses can compare it with the saved password. */
	public String getPassword() {
		return (mPassword == null) ? "" : mPassword;
	}

	public boolean isSmsType() {
		return mIsSmsType != 0;
	}

	public int getState() {
		return mState;
	}

	public void setState(int state) {
		mState = state;
	}

	public int getDelMask() {
		return mDelMask;
	}

	public void setDelMask(int delMask) {
		mDelMask = delMask;
	}

	public String getHoldString() {
		return mHoldString;
	}

	public void setHoldString(String holdString) {
		mHoldString = holdString;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getClass().getName());
		dest.writeInt(mIndex);
		dest.writeInt(mCommand);
		dest.writeString(mReturnPhone);
		dest.writeString(mPassword);
		dest.writeByte(mIsSmsType);
		dest.writeInt(mState);
		dest.writeInt(mDelMask);
		dest.writeString(mHoldString);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[index=" + mIndex + ", command=" + mCommand + ", state=" + mState
				+ ", mask=" + mDelMask + ", sms=" + mIsSmsType + "]";
	}

	public static final Parcelable.Creator<DMSCommand> CREATOR = new Parcelable.Creator<DMSCommand>() {
		@Override
		public DMSCommand createFromParcel(Parcel source) {
			String name = source.readString();
			try {
				Class<? extends DMSCommand> c = Class.forName(name, true, DMSCommand.class.getClassLoader())
						.asSubclass(DMSCommand.class);
				Constructor<? extends DMSCommand> ctor = c.getConstructor(Parcel.class);
				return ctor.newInstance(source);
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException("unknown DMS command class " + name, e);
			} catch (ClassCastException e) {
				throw new IllegalArgumentException("not a DMS command class " + name, e);
			}
		}

		@Override
		public DMSCommand[] newArray(int size) {
			return new DMSCommand[size];
		}
	};
}
