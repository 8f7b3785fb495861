package com.almero.app.apkmanager.activity;

import android.app.ListActivity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.almero.app.apkmanager.StationConfig;
import com.almero.app.apkmanager.protocol.protocolException;
import com.almero.app.apkmanager.protocol.protocolPkgInfo;
import com.almero.app.apkmanager.protocol.protocolServiceManger;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Hidden screen (##987654##): the firmware packages the server lists for this phone, one line
 * each with package name, version, size, date and server id.
 */
public class StationFirmwareListActivity extends ListActivity {

	private Context mContext;
	private ArrayAdapter<String> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		setListAdapter(mAdapter);
		new get_firmware_list_task().execute();
	}

	private static String describe(protocolPkgInfo pkg) {
		StringBuilder sb = new StringBuilder();
		sb.append(pkg.packageName);
		if (pkg.app_name != null)
			sb.append(" (").append(pkg.app_name).append(")");
		sb.append("\nver : ").append(pkg.versionName).append(" [").append(pkg.versionCode).append("]");
		sb.append("\nsize : ").append(pkg.pkgSize);
		if (pkg.strUnZipsize != null)
			sb.append(" / unzip : ").append(pkg.strUnZipsize);
		sb.append("\ndate : ").append(pkg.pkgCreateDate);
		if (pkg.sVerPkgId != null)
			sb.append("\nid : ").append(pkg.sVerPkgId);
		return sb.toString();
	}

	private class get_firmware_list_task extends AsyncTask<Void, Void, ArrayList<String>> {

		boolean is_error = false;

		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			ArrayList<String> lines = new ArrayList<String>();
			try {
				protocolServiceManger sm = new protocolServiceManger(mContext, StationConfig.GetNetUse(mContext));
				ArrayList<protocolPkgInfo> list = sm.getFirmwareList();
				if (list != null) {
					for (protocolPkgInfo pkg : list)
						lines.add(describe(pkg));
				}
			} catch (protocolException | ParserConfigurationException | SAXException | IOException e) {
				is_error = true;
			}
			return lines;
		}

		@Override
		protected void onPostExecute(ArrayList<String> lines) {
			if (isFinishing())
				return;
			mAdapter.clear();
			mAdapter.addAll(lines);
			if (is_error) {
				Toast.makeText(mContext, "서버 연결 실패", Toast.LENGTH_SHORT).show();
			} else if (lines.isEmpty()) {
				Toast.makeText(mContext, "펌웨어 목록이 없습니다.", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
