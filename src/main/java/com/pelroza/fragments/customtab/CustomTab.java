/*
 * Runs a four-tab bar of image views, each showing a selected or deselected bitmap, and notifies a
 * listener when a tab becomes selected. setItems must be called after onCreateView creates the
 * views and before any click, because it supplies the listener and the bitmaps that setSelected
 * reads.
 */
package com.pelroza.fragments.customtab;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelroza.activities.interfaces.CustomTabListner;
import com.pelroza.yello.R;

public class CustomTab extends Fragment implements
		android.view.View.OnClickListener {

	/**
	 * Fixed at four tabs; setSelected always walks indexes 0..3.
	 */
	ImageView[] ivTab = new ImageView[4];
	Bitmap[] deSelectedBitmap;
	Bitmap[] selectedBitmap;
	CustomTabListner listner;
	int selectedposition = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.core_tab_layout, container,
				false);
		ivTab[0] = (ImageView) view.findViewById(R.id.tab1);
		ivTab[0].setOnClickListener(this);
		ivTab[1] = (ImageView) view.findViewById(R.id.tab2);
		ivTab[1].setOnClickListener(this);
		ivTab[2] = (ImageView) view.findViewById(R.id.tab3);
		ivTab[2].setOnClickListener(this);
		ivTab[3] = (ImageView) view.findViewById(R.id.tab4);
		ivTab[3].setOnClickListener(this);
		return view;
	}

	/**
	 * deliStatus holds the selected drawables and delitemStatus the deselected ones. Both need at
	 * least four entries and position must be 0..3. The initial selection also notifies the
	 * listener once.
	 */
	public void setItems(int[] deliStatus, int[] delitemStatus,
			CustomTabListner listner, int position) {
		this.listner = listner;
		this.selectedposition = position;
		int len = deliStatus.length;
		deSelectedBitmap = new Bitmap[len];
		selectedBitmap = new Bitmap[len];
		for (int i = 0; i < len; i++) {
			deSelectedBitmap[i] = BitmapFactory.decodeResource(getResources(),
					delitemStatus[i]);
			selectedBitmap[i] = BitmapFactory.decodeResource(getResources(),
					deliStatus[i]);
		}
		setSelected(position, ivTab[position]);
	}

	/**
	 * Resets all four tabs to deselected before highlighting num, so exactly one tab shows its
	 * selected image.
	 */
	public void setSelected(int num, ImageView iv) {
		selectedposition = num;
		for (int i = 0; i < 4; i++) {
			ivTab[i].setImageBitmap(deSelectedBitmap[i]);
		}

		ivTab[num].setImageBitmap(selectedBitmap[num]);
		listner.onCustomTabSelected(num, iv);
	}

	public void clickWork(View v) {
		switch (v.getId()) {
		case R.id.tab1:
			// A click on the already selected tab is ignored, so the listener is not notified
			// again.
			if (selectedposition != 0)
				setSelected(0, (ImageView) v);
			break;
		case R.id.tab2:
			if (selectedposition != 1)
				setSelected(1, (ImageView) v);
			break;
		case R.id.tab3:
			if (selectedposition != 2)
				setSelected(2, (ImageView) v);
			break;
		case R.id.tab4:
			if (selectedposition != 3)
				setSelected(3, (ImageView) v);
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		clickWork(v);
	}
}
