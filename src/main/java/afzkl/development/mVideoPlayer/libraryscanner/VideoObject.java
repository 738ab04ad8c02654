package afzkl.development.mVideoPlayer.libraryscanner;

import afzkl.development.mVideoPlayer.imdb.IMDbEpisode;
import afzkl.development.mVideoPlayer.imdb.IMDbTitle;

/**
 * One video as the scanner, the identifier and the rename dialog describe it. Every field stays
 * null until it is set, so VideoTable.update writes only what was set: a rename sets just the path
 * and file name, and the scanner's quick refresh of a known video sets no title, type or duration.
 */
public class VideoObject {

	private String path;
	private String filename;
	private String folderPath;
	private String folderName;
	private Long size;
	private Boolean subtitleExists;
	private Boolean playbackSupported;
	private Long duration;
	private String title;
	private Integer tvSeason;
	private Integer tvEpisode;
	private Integer videoType;
	private IMDbTitle imdbInfo;
	private IMDbEpisode imdbEpisodeInfo;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	/** The folder with a trailing separator, as FilenameUtils.getFullPath gives it. */
	public String getFolderPath() {
		return folderPath;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public Boolean isSubtitleExists() {
		return subtitleExists;
	}

	public void setSubtitleExists(boolean subtitleExists) {
		this.subtitleExists = subtitleExists;
	}

	public Boolean isPlaybackSupported() {
		return playbackSupported;
	}

	public void setPlaybackSupported(boolean playbackSupported) {
		this.playbackSupported = playbackSupported;
	}

	/** In milliseconds. */
	public Long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Integer getTvSeason() {
		return tvSeason;
	}

	public void setTvSeason(int tvSeason) {
		this.tvSeason = tvSeason;
	}

	public Integer getTvEpisode() {
		return tvEpisode;
	}

	public void setTvEpisode(int tvEpisode) {
		this.tvEpisode = tvEpisode;
	}

	/** 0 = movie, 1 = TV episode, 2 = other. */
	public Integer getVideoType() {
		return videoType;
	}

	public void setVideoType(int videoType) {
		this.videoType = videoType;
	}

	/** For a TV episode this is the show. */
	public IMDbTitle getImdbInfo() {
		return imdbInfo;
	}

	public void setImdbInfo(IMDbTitle imdbInfo) {
		this.imdbInfo = imdbInfo;
	}

	public IMDbEpisode getImdbEpisodeInfo() {
		return imdbEpisodeInfo;
	}

	public void setImdbEpisodeInfo(IMDbEpisode imdbEpisodeInfo) {
		this.imdbEpisodeInfo = imdbEpisodeInfo;
	}
}
