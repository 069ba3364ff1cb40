package com.welrato.fb.offline;

/**
 * One saved page: where its file is, its title, the address it came from and when it was saved.
 */
public class OfflineFileObject {
	private String filePath;
	private String title;
	private String domain;
	private String time;

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
