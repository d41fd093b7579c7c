/*
 * Names the four kinds of project layer. Each constant carries one lowercase key, which is its
 * Gson serialized name, its toString result and the key findByType looks up. getDescription and
 * getFileType map a constant to a label and a file extension, storing the value in an instance
 * field on each call; Video's extension is "unknown". findByType returns null when no key matches,
 * including for a null argument.
 */
package com.renlenex.animator.project;

import com.google.gson.annotations.SerializedName;

public enum LayerType {

	@SerializedName("recording")
	Recording("recording"),

	@SerializedName("music")
	Music("music"),

	@SerializedName("video")
	Video("video"),

	@SerializedName("drawing")
	Drawing("drawing");

	private String type;
	private String description;
    private String fileType;

	LayerType(String type) {
		this.type = type;
	}

    public final String getDescription() {
		switch(this) {
			case Recording:
				description = "recording";
				break;

			case Music:
				description = "music";
				break;

			case Video:
				description = "video";
				break;

            case Drawing:
                description = "drawing";
                break;
		}
		return description;
	}

	public final String getFileType() {
		switch(this) {
			case Recording:
				fileType = ".aac";
				break;
			case Music:
				fileType = ".m4a";
				break;
            case Drawing:
				fileType = ".png";
				break;
			case Video:
				fileType = "unknown";
		}

        return fileType;
	}

	public static LayerType findByType(String type) {
		for (LayerType layerType : values()) {
			if (layerType.type.equals(type)) {
				return layerType;
			}
		}
		return null;
	}

    @Override
    public final String toString() {
        return type;
    }
}
