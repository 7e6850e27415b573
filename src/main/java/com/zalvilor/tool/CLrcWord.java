package com.zalvilor.tool;

/**
 * One word's text with a half-open [fromTime, toTime) span; toTime stays -1, so IsInTime is false,
 * until CLrcSentence.InitToTime sets it.
 */
class	CLrcWord {
	public	String		word;
	public	long		fromTime;		// 这个单词开始时间
	public	long		toTime;			// 这个单词结束时间
	
	public	CLrcWord (String _word, long _fromTime) {
		word = _word;
		fromTime = _fromTime;
		toTime   = -1;
		
	}
	
	/**
	  * 判定时间是不是在本单词区间内（左闭右开）
	  */
	public boolean IsInTime (int currentTime) {
		if (currentTime >= fromTime && currentTime < toTime)
			return true;
		return false;
	}
	
	
	/**
	  * 拷贝
	  */
	public	CLrcWord Copy () {
		CLrcWord		Desc = new CLrcWord(word,fromTime);
		
		Desc.toTime   = toTime;
		
		return Desc;
	}
	
};
