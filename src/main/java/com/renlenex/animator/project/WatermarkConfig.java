/*
 * Holds the watermark settings that FrameCache reads when it draws a watermark: asset name, x and
 * y position, tint colour and width scale. The constructor takes them from the app settings'
 * watermark section when present, using only its first watermark entry, and otherwise reads the
 * watermark.json asset. The setters for colour and name also mark the project as modified.
 */
package com.renlenex.animator.project;

import android.graphics.Color;

import com.renlenex.animator.util.AppUtils;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.renlenex.animator.AnimatorApplication;
import com.renlenex.privateapi.PABaseApplicationInstance;
import com.renlenex.privateapi.model.WaterMarkSettings;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class WatermarkConfig {
	public String watermarkName;
	/**
	 * FrameCache multiplies the free space beside the watermark by x and by y, so 0 puts it at the
	 * left or top edge.
	 */
	public float x;
	public float y;
	public int color;
	/**
	 * Fraction of the frame width given to the watermark; 0.18 on a 500-pixel frame gives 90
	 * pixels.
	 */
	public Float scale;
	AnimatorApplication application;

	public WatermarkConfig() {
		// Gray and 0.18 remain whenever a later source does not overwrite them.
		this.color = Color.GRAY;
		this.scale = Float.valueOf(0.18f);
		this.application = (AnimatorApplication) AnimatorApplication.getAppContext();
		if (PABaseApplicationInstance.getInstance().getSettings().waterMarkSettings != null) {
			this.x = PABaseApplicationInstance.getInstance().getSettings().waterMarkSettings.getX();
			this.y = PABaseApplicationInstance.getInstance().getSettings().waterMarkSettings.getY();
			this.watermarkName = PABaseApplicationInstance.getInstance().getSettings().waterMarkSettings
					.getWatermarks().get(0).getWatermarkName();
			this.scale = PABaseApplicationInstance.getInstance().getSettings().waterMarkSettings.getWatermarks().get(0)
					.getWaterMarkScale();
			// Returning here skips the asset file entirely.
			return;
		}
		JSONObject jsonObject = null;

		try {
			String json = AppUtils.readText(this.application.getResources().getAssets()
					.open("watermark.json"));
			jsonObject = JSONObjectInstrumentation.init(json);
		} catch (IOException iOException) {
			iOException.printStackTrace();
		} catch (JSONException jSONException) {
			jSONException.printStackTrace();
		}
		try {
			// x and y are read as JSON integers and widened to float; a JSONException on a later
			// key leaves the fields set before it in place.
			this.x = ((Integer) jsonObject.get("x")).floatValue();
			this.y = ((Integer) jsonObject.get("y")).floatValue();
			this.watermarkName = (String) jsonObject.get("watermark_name");
			this.scale = (float) jsonObject.getDouble("scale");
		} catch (JSONException jSONException) {
			jSONException.printStackTrace();
		}
	}

	/**
	 * Marks the project modified so the colour change counts as unsaved.
	 */
	public final void setColor(int color) {
		this.color = color;
		ProjectManager.getInstance().modified = true;
	}

	public final void setWatermarkName(String watermarkName) {
		this.watermarkName = watermarkName;
		ProjectManager.getInstance().modified = true;
	}
}
