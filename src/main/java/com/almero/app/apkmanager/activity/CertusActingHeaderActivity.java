/*
 * Resizes the step-indicator header whenever the device rotates. onConfigurationChanged looks up
 * the header title and four step images by id, recomputes their LinearLayout parameters from
 * dimension resources and applies them again. Landscape stretches each image to its new box with
 * FIT_XY, portrait fits it inside with CENTER_INSIDE, and any other orientation value changes
 * nothing. The views are found on the current content view, so the activity's layout must already
 * be set and must contain header_title and step1 to step4, each inside a LinearLayout, before this
 * method runs.
 */
package com.almero.app.apkmanager.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almero.app.apkmanager.R;

/**
 * Keeps no fields; every value is read again from the view tree and resources on each call.
 */
public class CertusActingHeaderActivity extends Activity {

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	
		// Only the two named orientations are handled; ORIENTATION_UNDEFINED or any other value
		// falls through the switch and leaves the header as it was.
		switch(newConfig.orientation)
		{
		case Configuration.ORIENTATION_LANDSCAPE:
		{
			TextView tv1 = (TextView)this.findViewById(R.id.header_title);
			// The cast requires the title's parent to be a LinearLayout; any other parent type
			// makes it throw ClassCastException.
			LinearLayout.LayoutParams tv1lp = (LinearLayout.LayoutParams)tv1.getLayoutParams();
			
			// getDimension returns pixels as a float for the current density, and the int cast
			// truncates, so 12.75 becomes 12. The existing top margin is carried over, so only the
			// left, right and bottom margins change.
			tv1lp.setMargins((int)getResources().getDimension(R.dimen.step_title_marginLeft), tv1lp.topMargin,
					(int)getResources().getDimension(R.dimen.step_title_marginRight), (int)getResources().getDimension(R.dimen.step_title_marginBottom));
			
			tv1.setLayoutParams(tv1lp);
			
			ImageView iv1 = (ImageView)findViewById(R.id.step1);
			LinearLayout.LayoutParams _parms  = (LinearLayout.LayoutParams)iv1.getLayoutParams();
			_parms.width = (int)getResources().getDimension(R.dimen.horizontal_step1_width);
			_parms.height = (int)getResources().getDimension(R.dimen.horizontal_step_height);
			// The first step sits flush left with its own width, and the later steps get a left
			// margin as spacing, so the row begins at the container edge.
			_parms.leftMargin = 0;

	        Drawable image = iv1.getDrawable();
	        // Bounds are set to the target box size, so a width of 120 and a height of 40 give
	        // bounds 0,0,120,40. Because the drawable is read from the view, each step view needs
	        // an image set before this runs.
	        image.setBounds(0, 0, _parms.width, _parms.height);
	        iv1.setImageDrawable(image);
			// setLayoutParams requests a new layout pass, which is what applies the changed width,
			// height and margin.
			iv1.setLayoutParams(_parms);
	        // FIT_XY scales the image separately on each axis to fill the box, so in landscape it
	        // may stretch out of proportion.
	        iv1.setScaleType(ImageView.ScaleType.FIT_XY);

			ImageView iv2 = (ImageView)findViewById(R.id.step2);
			LinearLayout.LayoutParams _parms2  = (LinearLayout.LayoutParams)iv2.getLayoutParams();
			// Steps two to four share one width and one margin, so only step1 differs in size.
			_parms2.width = (int)getResources().getDimension(R.dimen.horizontal_step_width);
			_parms2.height = (int)getResources().getDimension(R.dimen.horizontal_step_height);
			_parms2.leftMargin = (int)getResources().getDimension(R.dimen.vertical_step_margin);
			
	        image = iv2.getDrawable();
	        image.setBounds(0, 0, _parms2.width, _parms2.height);
	        iv2.setImageDrawable(image);
			iv2.setLayoutParams(_parms2);
	        iv2.setScaleType(ImageView.ScaleType.FIT_XY);

			ImageView iv3 = (ImageView)findViewById(R.id.step3);
			LinearLayout.LayoutParams _parms3  = (LinearLayout.LayoutParams)iv3.getLayoutParams();
			_parms3.width = (int)getResources().getDimension(R.dimen.horizontal_step_width);
			_parms3.height = (int)getResources().getDimension(R.dimen.horizontal_step_height);
			_parms3.leftMargin = (int)getResources().getDimension(R.dimen.vertical_step_margin);
			
	        image = iv3.getDrawable();
	        image.setBounds(0, 0, _parms3.width, _parms3.height);
	        iv3.setImageDrawable(image);
			iv3.setLayoutParams(_parms3);
	        iv3.setScaleType(ImageView.ScaleType.FIT_XY);
	        
			ImageView iv4 = (ImageView)findViewById(R.id.step4);
			LinearLayout.LayoutParams _parms4  = (LinearLayout.LayoutParams)iv4.getLayoutParams();
			_parms4.width = (int)getResources().getDimension(R.dimen.horizontal_step_width);
			_parms4.height = (int)getResources().getDimension(R.dimen.horizontal_step_height);
			_parms4.leftMargin = (int)getResources().getDimension(R.dimen.vertical_step_margin);
			
	        image = iv4.getDrawable();
	        image.setBounds(0, 0, _parms4.width, _parms4.height);
	        iv4.setImageDrawable(image);
			iv4.setLayoutParams(_parms4);
	        iv4.setScaleType(ImageView.ScaleType.FIT_XY);
	        
	        break;
		}
	        
		// Portrait repeats the same steps with the portrait dimension resources. The title margins
		// use the same resources as landscape, so they differ only where those resources have
		// orientation-specific values.
		case Configuration.ORIENTATION_PORTRAIT:
		{
			TextView tv1_ = (TextView)findViewById(R.id.header_title);
			LinearLayout.LayoutParams tv1lp_ = (LinearLayout.LayoutParams)tv1_.getLayoutParams();

			tv1lp_.setMargins((int)getResources().getDimension(R.dimen.step_title_marginLeft), tv1lp_.topMargin,
					(int)getResources().getDimension(R.dimen.step_title_marginRight), (int)getResources().getDimension(R.dimen.step_title_marginBottom));
			tv1_.setLayoutParams(tv1lp_);

			ImageView iv1_ = (ImageView)findViewById(R.id.step1);
			LinearLayout.LayoutParams _parms_  = (LinearLayout.LayoutParams)iv1_.getLayoutParams();
			_parms_.width = (int)getResources().getDimension(R.dimen.vertical_step1_width);
			_parms_.height = (int)getResources().getDimension(R.dimen.step_height);
			_parms_.leftMargin = 0;
			
	        Drawable image = iv1_.getDrawable();
	        image.setBounds(0, 0, _parms_.width, _parms_.height);
	        iv1_.setImageDrawable(image);
	        iv1_.setLayoutParams(_parms_);
	        // CENTER_INSIDE keeps the aspect ratio and only scales down, so an image smaller than
	        // its box is shown at its own size, centered.
	        iv1_.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	        
			ImageView iv2 = (ImageView)findViewById(R.id.step2);
			LinearLayout.LayoutParams _parms2_  = (LinearLayout.LayoutParams)iv2.getLayoutParams();
			_parms2_.width = (int)getResources().getDimension(R.dimen.vertical_step_width);
			_parms2_.height = (int)getResources().getDimension(R.dimen.step_height);
			_parms2_.leftMargin = (int)getResources().getDimension(R.dimen.horizontal_step_margin);
			
	        image = iv2.getDrawable();
	        image.setBounds(0, 0, _parms2_.width, _parms2_.height);
	        iv2.setImageDrawable(image);
	        iv2.setLayoutParams(_parms2_);
	        iv2.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	        
			ImageView iv3 = (ImageView)findViewById(R.id.step3);
			LinearLayout.LayoutParams _parms3_  = (LinearLayout.LayoutParams)iv3.getLayoutParams();
			_parms3_.width = (int)getResources().getDimension(R.dimen.vertical_step_width);
			_parms3_.height = (int)getResources().getDimension(R.dimen.step_height);
			_parms3_.leftMargin = (int)getResources().getDimension(R.dimen.horizontal_step_margin);
			
	        image = iv3.getDrawable();
	        image.setBounds(0, 0, _parms3_.width, _parms3_.height);
	        iv3.setImageDrawable(image);
	        iv3.setLayoutParams(_parms3_);
	        iv3.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

			ImageView iv4 = (ImageView)findViewById(R.id.step4);
			LinearLayout.LayoutParams _parms4_  = (LinearLayout.LayoutParams)iv4.getLayoutParams();
			_parms4_.width = (int)getResources().getDimension(R.dimen.vertical_step_width);
			_parms4_.height = (int)getResources().getDimension(R.dimen.step_height);
			_parms4_.leftMargin = (int)getResources().getDimension(R.dimen.horizontal_step_margin);
			
	        image = iv4.getDrawable();
	        image.setBounds(0, 0, _parms4_.width, _parms4_.height);
	        iv4.setImageDrawable(image);
	        iv4.setLayoutParams(_parms4_);
	        iv4.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	        	
	        break;
		}
		}
	}
	
	

}
