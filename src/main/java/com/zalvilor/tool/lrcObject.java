package com.zalvilor.tool;

/**
 * Plain holder for a lyric string and three integer times, with no behaviour of its own.
 */
public class lrcObject{
	public	String  lrc = "";
	public	int    timeline;
	public 	int    begintime;
	public    int    endtime;
}
