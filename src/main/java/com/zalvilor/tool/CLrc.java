/*
 * Parses LRC-style lyric text into a time-ordered list of sentences and answers timing questions
 * about it. The constructor runs Init, which splits the text on '[' tags. Timed tags become
 * CLrcSentence objects through sorted inserts, and tags such as ti or offset fill fields.
 * InitToTime then gives every sentence an end time, and the list is snapshotted into mLrcSrc.
 * cutText later rebuilds sentences from that snapshot, splitting lines that are too wide, so the
 * two lists diverge once wrapping happens. The find and progress methods read only sentences,
 * which must stay sorted by fromTime.
 */
package com.zalvilor.tool;

import android.graphics.Paint;

import java.util.ArrayList;

public 	class CLrc{
	public	String		text;			// 歌词文本
	
	public	String		album;			// 专辑
	public	String		artist;			// 艺术家
	public	String		by;				// 歌词编辑者
	public	String		title;			// 标题
	public	String		version;		// 版本
	/**
	 * Lyric time is player time minus (offset + exOffset); CLrcCtrl subtracts both when drawing
	 * and adds them back when seeking.
	 */
	public	long			offset;			// 偏移量
	public	long			exOffset;		// 额外的偏移
	public	long			songLength;		// 歌曲总时间（折行时最后一句只算到这里）
	/**
	 * Wrap width in pixels used by cutText; at 10 or less no line is split, which covers the 0 it
	 * holds before the view has been sized.
	 */
	public	float maxWidth;
	/**
	 * When false, cutText does nothing and sentences stay as parsed.
	 */
	public boolean bmuxline = true;
	ArrayList<CLrcSentence>			sentences = new ArrayList<CLrcSentence>();		// 所有的句子
	/**
	 * Holds the same sentence objects as sentences right after Init, so InitToTime calls made on
	 * sentences also rewrite toTime of the unsplit entries here.
	 */
	ArrayList<CLrcSentence>			mLrcSrc = new ArrayList<CLrcSentence>();		// 所有的句子原始状态(针对是否折行)
	public CLrc (String _text) {
		text      = "";
		album     = "";
		artist    = "";
		by        = "";
		title     = "";
		version   = "";
		offset    = 0;
		exOffset  = 0;
		sentences = new ArrayList<CLrcSentence>();
		mLrcSrc = new ArrayList<CLrcSentence>();
		Init(_text);
		
	}
	/**
	  * 找到当前应该正在显示的句子
	  * @return	找到的时候返回该句子的index，找不到的时候返回-1
	  */
	public int FindCurrentSentence (int currentTime) {
		// Each non-last sentence owns the span from its own fromTime up to the next one's, so
		// there are no gaps; starts of 1000 and 4000 put time 3999 in sentence 0. Times before the
		// first start give -1, and of two sentences with equal fromTime the earlier index is
		// skipped because its span is empty.
		for (int i = 0; i < sentences.size (); ++ i) {
			if (i < sentences.size () - 1) {
				if (currentTime >= sentences.get (i).fromTime && currentTime < sentences.get (i + 1).fromTime)
					return i;
			} else {
				if (sentences.get (i).IsInTime (currentTime))
					return i;
			}
		}
		return -1;
	}
	/**
	  * 找到当前正在播发的句子
	  * @return	找到的时候返回该句子的index，找不到的时候返回-1
	  */
	public int FindPlayingSentence (int currentTime) {
		// Unlike FindCurrentSentence this tests each sentence's own [fromTime, toTime) range,
		// which InitToTime may have stretched to its last word, and returns the first match.
		for (int i = 0; i < sentences.size (); ++ i) {
			if (sentences.get (i).IsInTime (currentTime))
				return i;
		}
		return -1;
	}
	
	
	/**
	  * 计算当前走在第几个句子
	  * @return	当前走在第几个句子（过了多少行），可以从小数点前面直接拿到行数，小数点后面就是进度百分比
	  */
	public float GetPlayedSentenceNumber (int alldur, int curPlayTime) {
		// Before the first line the result runs from -1 toward 0, after the last it is size plus a
		// fraction, and an empty list or a non-positive duration gives 0.
		if (sentences.size () == 0 || alldur <= 0)
			return 0;
		
		float	dPlayingPercent = 0;
		int	nPlayedLine = 0;
		// 找到播放到了第几句话
		// 头尾的seek分开算进度
		int	beforeLength = (int)sentences.get (0).fromTime;
		// The last line's end is capped at the song duration so afterLength is never negative.
		int	dwAfterTime  = (int)sentences.get (sentences.size () - 1).toTime;
		if (dwAfterTime > alldur)
			dwAfterTime = alldur;
		int	afterLength = alldur - dwAfterTime;
		int	cIndex  = FindCurrentSentence (curPlayTime);
		
		// 头尾单独处理，中间的歌词代码处理直接用统一的就可以了
		// 前面
		if (curPlayTime < beforeLength)
		{
			nPlayedLine    = -1;
			// With the first line at 10000 ms and time 5000 this gives -1 + 0.5 = -0.5; the branch
			// is entered only when curPlayTime is below beforeLength, so for non-negative times
			// the divisor is positive.
			dPlayingPercent = (float)curPlayTime / (float)beforeLength;
		}
		// 后面
		else if (curPlayTime >= dwAfterTime)
		{
			nPlayedLine    = sentences.size ();
			if (afterLength == 0)
				dPlayingPercent = 0;
			else
				dPlayingPercent = (float)(curPlayTime - dwAfterTime) / (float)afterLength;
		}
		// 中间
		else
		{
			nPlayedLine = cIndex;
			
			if (cIndex >= 0)
			{
				int fT;		// 刚开始的时间
				int tT;		// 歌词一行结束的时间（有可能会和播放到的时间重叠）
				fT = (int)sentences.get (cIndex).fromTime;
				if (cIndex < sentences.size () - 1)
					tT = (int)sentences.get (cIndex + 1).fromTime;//开始时间是跟随上一句的，所以要找下一句歌词的时间
				else
					tT = dwAfterTime;		// 最后一句算到歌曲结束

				if (tT - fT == 0)//还有一种情况就是tT==fT。这个时候如果是1/0就是什么？我只好设置为0，防止超出范围
				{
					dPlayingPercent = 0;
				}
				else
				{
					float cur,all;
					cur = curPlayTime - fT;
					all = tT - fT;
					dPlayingPercent = cur / all;
				}
			}
		}
		float playedNum = (float)nPlayedLine + dPlayingPercent;
		return playedNum;
	}
	
	
	/**
	  * 拷贝
	  */
	public CLrc Copy () {
		// The private constructor leaves mLrcSrc empty, maxWidth and songLength 0 and bmuxline
		// true in the copy; sentences are copied one by one, without their cutmark values.
		CLrc pDesc = new CLrc ();
		
		pDesc.text		= text;
		pDesc.album     = album;
		pDesc.artist    = artist;
		pDesc.by        = by;
		pDesc.title     = title;
		pDesc.version   = version;
		pDesc.offset    = offset;
		pDesc.exOffset  = exOffset;
		
		for (int i = 0; i < sentences.size (); i ++)
			pDesc.sentences.add (sentences.get (i).Copy ());
		
		return pDesc;
	}
	
	
	
	/**
	 * 获得用于显示的文本
	 * @param	strSplit	句子之间的切割字符串
	 * @return	 获得用于显示的文本
	 */
	public String GetShowText (String strSplit) {
		if (strSplit == null)
			strSplit = "\r\n";
		
		String strDesc = "";
		
		// The separator follows every sentence, the last one included, so sentences A and B give
		// A, separator, B, separator.
		for (int i = 0; i < sentences.size (); i ++) {
			strDesc += sentences.get (i).GetText ();
			strDesc += strSplit;
		}
		
		return strDesc;
	}
	
	
	
	//////////////////////////////////////////////////////////////////////////
	
	
	private	CLrc()
	{
		
	}
	


	private	void Init (String	 str) {
		if (str == null || str.equals ("")) {
			sentences.clear ();
			mLrcSrc.clear();
			return;
		}

		text = str;
		// Each piece looks like 'tag]text', e.g. '00:12.50]hello', which CLrcInfo splits at ']'; a
		// piece without ']' parses to an empty name and matches no attribute.
		String[] sVector = text.split("\\[");
		String	 strLastTexts = "";

		// 从后往前处理，没有文本的时间标签沿用后面一句的文本
		for (int i = sVector.length - 1; i >= 0; i--) {
			CLrcInfo	sInfo = new CLrcInfo("]",sVector[i]);	
			// 时间
			if (sInfo.bTime) {
				// For '[00:01.00][00:05.00]hi' the backward walk sees 00:05 first and sets 'hi',
				// then the empty 00:01 tag reuses it, giving two sentences with the same text.
				if (!sInfo.bLink)
					strLastTexts = sInfo.value;
				
				AddSentence (strLastTexts, sInfo.currentTime);
			}
			
			// 属性
			else {
				if (sInfo.name.equals("al"))
					album = sInfo.value;
				
				else if (sInfo.name.equals("ar"))
					artist = sInfo.value;
				
				else if (sInfo.name.equals("by"))
					by = sInfo.value;
				
				else if (sInfo.name.equals("ti"))
					title = sInfo.value;
				
				else if (sInfo.name.equals("ve"))
					version = sInfo.value;
				
				else if (sInfo.name.equals("offset"))
				{
					// A value that is not an integer makes parseInt throw, which aborts the
					// constructor; CLrcCtrl.readlrc catches it.
					offset = Integer.parseInt(sInfo.value);
				}
				
				
			}
		}
		InitToTime ();
		// A new list holding the same element objects; cutText rebuilds sentences from it.
		mLrcSrc = new ArrayList<CLrcSentence>(sentences);
	}
	/**
	 * Sorted insert by fromTime that goes after any equal times; because Init walks backwards,
	 * lines sharing a time end up in reverse text order.
	 */
	private	void AddSentence (String _sentence, long _fromTime) {
		CLrcSentence			pSentence = new CLrcSentence (_sentence, _fromTime);
		int				pos       = sentences.size ();
		
		for (int i = 0; i < sentences.size (); i ++) {
			if (sentences.get (i).fromTime > pSentence.fromTime) {
				pos = i;
				break;
			}
		}
		
		sentences.add (pos, pSentence);
		
		
	}
	
	private	void InitToTime () {
		if (sentences.size () > 0) {
			// The last sentence has no successor, so it ends at a fixed constant;
			// CLrcSentence.InitToTime may still raise any end to that sentence's last word start.
			sentences.get (sentences.size () - 1).InitToTime (5940999L);
		}
		
		if (sentences.size () > 1) {
			// Every other sentence ends where the next one starts, so the list must already be
			// sorted.
			for (int i = sentences.size () - 2; i >= 0; i --) {
				sentences.get (i).InitToTime (sentences.get (i + 1).fromTime);
			}
		}
	}
	
	
	/**
	 * Same sorted insert as above for an already built sentence, used by cutText to re-add
	 * originals and pieces.
	 */
	private void AddSentence(CLrcSentence _sentence) {
		int	pos = sentences.size();

		for (int i = 0; i < sentences.size(); i++) {
			if (sentences.get(i).fromTime > _sentence.fromTime) {
				pos = i;
				break;
			}
		}

		sentences.add(pos, _sentence);

	}
	
	/**
	 * Rebuilds sentences from mLrcSrc. A sentence of several words (karaoke) is re-added whole, as
	 * it is, unwrapped. A one-word line wider than maxWidth is split into pieces of equal time and
	 * equal character count.
	 */
	public void cutText(Paint pa)
	{
		// Rebuilding from mLrcSrc each time means repeated calls after size or text-size changes
		// start from the unsplit lines rather than splitting pieces again.
		if (bmuxline)
		{
			sentences.clear();
			
			// Each split line gets its own cutmark, starting at 2, so CLrcCtrl can highlight all
			// pieces of one line together; unsplit lines keep the 0 set by the CLrcSentence
			// constructor.
			int markcount = 1;
			for (int i = 0; i < mLrcSrc.size(); i++)
			{
				if (mLrcSrc.get(i).words.size() == 1)
				{
					String str = mLrcSrc.get(i).GetText();
					// The <= 10 test also avoids dividing by a zero width before the view is
					// measured.
					if (pa.measureText(str) <= maxWidth || maxWidth <= 10)
						AddSentence (mLrcSrc.get(i));
					else
					{
						markcount++;
						// A text 250 px wide with maxWidth 100 gives 3 pieces; because the text is
						// wider than maxWidth here, the count is at least 2.
						int cutline = (int)Math.ceil(pa.measureText(str)/maxWidth);
						long cutTime = 0;
						int cutTextCount = 0;
						if (cutline > 1)
						{
							// The last line ends at a fixed constant, so its pieces share the time up
							// to songLength when that is known.
							long cutToTime = mLrcSrc.get(i).toTime;
							if (cutToTime > songLength && songLength > mLrcSrc.get(i).fromTime)
								cutToTime = songLength;
							// From 10000 to 16000 over 3 pieces gives 2000 ms each; a 10-character
							// text gives ceil(10/3) = 4 characters per piece, so the pieces hold
							// 4, 4 and 2.
							cutTime = (cutToTime-mLrcSrc.get(i).fromTime)/cutline;
							cutTextCount = (int) Math.ceil((float)str.length()/(float)cutline);
						}
						long TempfromTime = mLrcSrc.get(i).fromTime;
						int startPos = 0;
						for (int j = 0; j < cutline;j++)
						{
							if (j == cutline - 1)
							{
								String strcut = str.substring(startPos, str.length());
								CLrcSentence sen = new CLrcSentence(strcut,TempfromTime);
								sen.toTime = mLrcSrc.get(i).toTime;
								sen.cutmark = markcount;
								AddSentence(sen);
								TempfromTime = sen.toTime;
							}
							else
							{
								// Pieces are rounded up, so the text can run out before the last piece.
								String strcut = str.substring(startPos, Math.min(startPos+cutTextCount, str.length()));
								CLrcSentence sen = new CLrcSentence(strcut,TempfromTime);
								sen.toTime = TempfromTime + cutTime;
								sen.cutmark = markcount;
								AddSentence(sen);
								TempfromTime = sen.toTime;
							}
							startPos = Math.min(startPos+cutTextCount, str.length());
						}
					}
				}
				else
					AddSentence (mLrcSrc.get(i));
			}
			// Recomputes every toTime from the next fromTime, replacing the values set on the
			// pieces above; the last sentence gets the fixed constant again.
			InitToTime ();
		}
	}

}
