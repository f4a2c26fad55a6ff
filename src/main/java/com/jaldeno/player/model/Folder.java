/*
 * Describes a directory that holds songs: its last path segment, its full path and a song count.
 * Instances also act as a Comparator that orders folders by full path.
 */
package com.jaldeno.player.model;

import java.util.Comparator;

public class Folder implements Comparator<Folder> {
	// folder名称
	private String mFolderName;
	// 路径
	private String mFullPathName;
	// folder中的歌曲数目
	private int mFolderSongNumber;
	// 创建一个folder对象
	public Folder(String FolderName, String fullPathName, int songsCount) {
		this.mFolderName = FolderName;
		this.mFullPathName = fullPathName;
		this.mFolderSongNumber = songsCount;
	}
	
	/**
	 * Creates an empty instance, which is enough when it is used only as a comparator.
	 */
	public Folder() {
	}

	public String getFolderName() {
		return mFolderName;
	}
	public String getFullPathName() {
		return mFullPathName;
	}
	public int getFolderSongNumber() {
		return mFolderSongNumber;
	}

	@Override
	public int compare(Folder f1, Folder f2) {
		// Uses plain String order, so "/m/a" sorts before "/m/b".
		return f1.getFullPathName().compareTo(f2.getFullPathName());
	}
}
