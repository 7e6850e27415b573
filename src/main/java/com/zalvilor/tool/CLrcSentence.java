/*
 * Models one lyric line as a list of timed words kept sorted by start time. The constructor either
 * parses karaoke tags of the form '<mm:ss.xx>text' into several words or keeps the whole text as
 * one word at fromTime. CLrc then calls InitToTime to set the line's end and each word's end,
 * which the lookup methods need, since toTime is -1 until then.
 */
package com.zalvilor.tool;

import java.util.ArrayList;

public	class CLrcSentence {
	public	ArrayList<CLrcWord>		words;			// 所有的单词（用于有些卡拉OK，希望能做词效果）
	public	long			fromTime;		// 此句歌词从哪里开始
	public	long			toTime;			// 此句歌词到哪里结束
	public	int				cutmark;
	
	public	CLrcSentence (String _sentence, long _fromTime)
	{
		words = new ArrayList<CLrcWord>();
		fromTime = _fromTime;
		toTime   = -1;
		cutmark = 0;
		boolean		bCut = false;
		// 是否有切割
		if (_sentence.indexOf ("<") != -1 && _sentence.indexOf (">") != -1){
			String[] sVector = _sentence.split("<");
			String		strLastText = "";

			for (int i = 0; i < sVector.length; ++ i)
			{
				CLrcInfo info = new CLrcInfo(">",sVector[i]);
				if (info.bTime)
				{
					if (!info.bLink)
						strLastText = info.value;
					AddWord (strLastText, info.currentTime);
					bCut = true;
				}
			}
		}


		// 不用切割
		if (!bCut)
			AddWord (_sentence, fromTime);
	}
	
	
	/**
	  * 拷贝
	  */
	public	CLrcSentence Copy () {
		// cutmark is not copied, so copies carry 0.
		CLrcSentence		pDesc = new CLrcSentence();
		
		pDesc.fromTime = fromTime;
		pDesc.toTime   = toTime;

		for (int i = 0; i < words.size (); i ++)
			pDesc.words.add (words.get(i).Copy ());
		
		return pDesc;
	}
	
	
	/**
	  * 判定时间是不是在本句歌词时间区间内
	  */
	public	boolean IsInTime (int currentTime) {
		if (currentTime >= fromTime && currentTime < toTime)
			return true;
		return false;
	}
	
	
	/**
	  * 找到当前应该正在显示的单词
	  * @return	找到的时候返回该单词的index，找不到的时候返回-1
	  */
	public	int	FindCurrentWord (int currentTime) {
		// Like CLrc.FindCurrentSentence: each word runs to the next word's start and the last word
		// to the line's end.
		if (!IsInTime (currentTime))
			return -1;
		
		for (int i = 0; i < words.size (); ++ i) {
			if (i < words.size () - 1) {
				if (currentTime >= words.get (i).fromTime && 
					currentTime <  words.get (i + 1).fromTime)
				{
					return i;
				}
			} else {
				if (currentTime >= words.get (i).fromTime)
					return i;
			}
		}
		
		return -1;
	}
	
	
	/**
	  * 找到当前正在播发的单词
	  * @return	找到的时候返回该单词的index，找不到的时候返回-1
	  */
	public	int	FindPlayingWord (int currentTime) {
		if (!IsInTime (currentTime))
			return -1;
		
		for (int i = 0; i < words.size (); ++ i) {
			if (words.get (i).IsInTime (currentTime))
				return i;
		}
		
		return -1;
	}
	
	
	/**
	  * 获得文本
	  */
	public	String GetText () {
		String		strDesc = "";
		
		for (int i = 0; i < words.size (); ++ i)
			strDesc += words.get (i).word;
		
		return strDesc;
	}
	
	
	/**
	  * 设置本句的结束时间，并据此设置每个单词的结束时间
	  */
	public void InitToTime(long _toTime) {
		toTime = _toTime;

		if (words.size() > 0) {
			// 按顺序从尾开始往前
			// 下一个没有结束，就取它的开始
			for (int i = words.size() - 1; i >= 0; --i) {
				if (i == words.size () - 1)
				{
					// 最后一个单词采用本句的结束时间
					if (words.get (i).fromTime > toTime)
						toTime = words.get (i).fromTime;

					words.get (i).toTime = toTime;
				}
				else
				{
					words.get (i).toTime = words.get (i + 1).fromTime;
				}
			}
		}
	}
	
	
	//////////////////////////////////////////////////////////////////////////
			
	
	CLrcSentence ()
	{
		words = new ArrayList<CLrcWord>();
		fromTime = 0;
		toTime   = 0;
		cutmark  = 0;
	}
	
	
	/**
	  * 增加单词
	  */
	private void AddWord (String _word, long _fromTime) {
		String	strWord = _word;

		// 空格处理
		strWord = strWord.replace ("\r", "");
		strWord = strWord.replace ("\n", "");
		
		// Repeats until no double space remains, so any run of spaces becomes one.
		while (strWord.indexOf ("  ") != -1) {
			strWord = strWord.replace ("  ", " ");
		}
			
		CLrcWord		pWord = new CLrcWord (strWord, _fromTime);
		int			pos   = words.size ();
		
		for (int i = 0; i < words.size (); ++ i) {
			if (words.get (i).fromTime > pWord.fromTime) {
				pos = i;
				break;
			}
		}
		
		words.add (pos, pWord);
		
		// A word tag earlier than the line's own time moves the line start back, so CLrc orders
		// the line by its earliest word.
		if (pWord.fromTime < fromTime)
			fromTime = pWord.fromTime;
	}
	

};
