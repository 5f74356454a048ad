package cloud.torviria.YoussefAbkar;

/** How a remote episode is played: streamed at once, or downloaded first. */
public enum PlayerType {
	STREAM, DOWNLOAD
}
