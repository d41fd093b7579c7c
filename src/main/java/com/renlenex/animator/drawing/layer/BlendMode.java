/*
 * Lists the blend modes a layer can use, each carrying a PorterDuff mode, a matching Xfermode for
 * a Paint, a toString label and a getDisplayName string. NORMAL has neither, so a paint given its
 * Xfermode has its transfer mode cleared; MULTIPLY, LIGHTEN, DARKEN, SCREEN and XOR are built with
 * theirs. ADD and OVERLAY start empty and receive theirs only when getSupportedModes is asked to
 * include them. fromSourceBlendMode converts the external SourceBlendMode constant by name.
 */
package com.renlenex.animator.drawing.layer;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.renlenex.animator.common.NoProGuard;
import garteto.blend.SourceBlendMode;

import java.util.ArrayList;
import java.util.List;

public enum BlendMode implements NoProGuard {

	NORMAL(null, null) {
		@Override
		public final String toString() {
			return "Normal";
		}

		@Override
		public final String getDisplayName() {
			return "2131230828";
		}
	},

	MULTIPLY(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY), PorterDuff.Mode.MULTIPLY) {
		@Override
		public final String toString() {
			return "Multiply";
		}

		@Override
		public final String getDisplayName() {
			return "2131230827";
		}
	},

	LIGHTEN(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN), PorterDuff.Mode.LIGHTEN) {
		@Override
		public final String toString() {
			return "Lighten";
		}

		@Override
		public final String getDisplayName() {
			return "2131230826";
		}
	},

	DARKEN(new PorterDuffXfermode(PorterDuff.Mode.DARKEN), PorterDuff.Mode.DARKEN) {
		@Override
		public final String toString() {
			return "Darken";
		}

		@Override
		public final String getDisplayName() {
			return "2131230825";
		}
	},

	SCREEN(new PorterDuffXfermode(PorterDuff.Mode.SCREEN), PorterDuff.Mode.SCREEN) {
		@Override
		public final String toString() {
			return "Screen";
		}

		@Override
		public final String getDisplayName() {
			return "2131230830";
		}
	},

	XOR(new PorterDuffXfermode(PorterDuff.Mode.XOR), PorterDuff.Mode.XOR) {
		@Override
		public final String toString() {
			return "Xor";
		}

		@Override
		public final String getDisplayName() {
			return "2131230831";
		}
	},

	/* Optional modes; getSupportedModes only includes them when requested. */
	ADD(null, null) {
		@Override
		public final String toString() {
			return "Add";
		}

		@Override
		public final String getDisplayName() {
			return "2131230824";
		}
	},

	OVERLAY(null, null) {
		@Override
		public final String toString() {
			return "Overlay";
		}

		@Override
		public final String getDisplayName() {
			return "2131230829";
		}
	};

	private PorterDuff.Mode mode;
	/**
	 * Both fields are mutable on shared enum constants, so values set through the setters persist
	 * on the constant and are seen by every user.
	 */
	private PorterDuffXfermode xfermode;

	@SuppressLint("NewApi")
	public static List<BlendMode> getSupportedModes(boolean includeExperimental, boolean includeExperimental_High) {
		List<BlendMode> modes = new ArrayList<>();

		for (BlendMode mode : values()) {
			switch (mode) {
				case ADD:
					if (includeExperimental) {
						// The mode and Xfermode are written onto the shared constant, so they stay
						// set afterwards, also for later calls made with the flag false.
						mode.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
						mode.setMode(PorterDuff.Mode.ADD);
						modes.add(mode);
					}
					break;

				case OVERLAY:
					if (includeExperimental_High) {
						mode.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
						mode.setMode(PorterDuff.Mode.OVERLAY);
						modes.add(mode);
					}
					break;

				default:
					modes.add(mode);
					break;
			}
		}
		return modes;
	}

	public PorterDuffXfermode getXfermode() {
		return xfermode;
	}

	public void setXfermode(PorterDuffXfermode xfermode) {
		this.xfermode = xfermode;
	}

	public abstract String getDisplayName();

	public PorterDuff.Mode getMode() {
		return mode;
	}

	public void setMode(PorterDuff.Mode mode) {
		this.mode = mode;
	}

	BlendMode(PorterDuffXfermode xfermode, PorterDuff.Mode mode) {
		this.xfermode = xfermode;
		this.mode = mode;
	}

	public static BlendMode fromSourceBlendMode(final SourceBlendMode sourceMode){
		BlendMode resultMode;

		// A null source and any constant not listed below both map to NORMAL.
		if(sourceMode == null){
			resultMode = NORMAL;
		} else {
			switch (sourceMode){
				case NORMAL:
					resultMode = NORMAL;
					break;
				case MULTIPLY:
					resultMode = MULTIPLY;
					break;
				case LIGHTEN:
					resultMode = LIGHTEN;
					break;
				case DARKEN:
					resultMode = DARKEN;
					break;
				case SCREEN:
					resultMode = SCREEN;
					break;
				case XOR:
					resultMode = XOR;
					break;
				case ADD:
					resultMode = ADD;
					break;
				case OVERLAY:
					resultMode = OVERLAY;
					break;
				default:
					resultMode = NORMAL;
			}
		}

		return resultMode;
	}

}
