/*
 * A custom view that draws the loaded lyrics centred line by line, scrolls them with playback and
 * lets a vertical drag seek the player. The host feeds it the duration through setSongLength, the
 * position through setcurLength and a MediaPlayer through setMediaPlayer, and loads a file with
 * readlrc. A drag that ends with movement calls seekTo on that player. onDraw turns the position
 * into a fractional line number with CLrc.GetPlayedSentenceNumber and shifts the lines so that
 * number sits at the vertical middle. While a finger is down, bHold freezes the position in
 * holdPos and holdY/movingY shift the drawing; on release the drag distance is turned back into a
 * time.
 */
package com.zalvilor.tool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.http.util.EncodingUtils;

public	class CLrcCtrl extends View {
    public CLrc	curLrc;			// 当前的歌词
    public CLrc	pHoldLrc;
    Paint paint = new Paint();
    Paint  lightPaint = new Paint();
    /**
     * Set by any move during a hold; without it a tap does not seek.
     */
    boolean		bMoved;
    boolean		bHold;			// 拖动歌词中
	int mSongDurTime;//歌曲总时间
	int mCurPlayTime;//当前播放时间
    int		holdSongdur;		// 拖动开始的时候是怎样的状态（能面对一些在拖动的时候夹歌歌的情况）
    int		holdPos;			// 拖动开始的时候是怎样的状态
	
	/**
	 * Line gap as a percentage of fheight; with fheight 30 the gap is 15*30/100 = 4 px after
	 * integer division, for a line pitch of 34.
	 */
	static int			VOFFSET_100		= 15;//行间距
	int height = 0;
	int width = 0;
	int fheight = 0;//字体的高
	/**
	 * True only after readlrc built lyrics; while false, onDraw shows a fixed message and moves
	 * are ignored.
	 */
	boolean movable = false;
	int movingY = 0;//移动的Y轴
	int holdY = 0;//拖动开始的Y轴
	float textsize = 20;//歌词字体大小
	float lighttextsize = 30;//高亮歌词字体大小
	String coding = "GBK";
	
	private MediaPlayer mPlayer;//播放器
	
	/**设置高亮歌词RGB色值
	 * @param r		0-255
	 * @param g		0-255
	 * @param b		0-255
	 */
	public void setCurrentLineColor(int r,int g,int b)
	{
		// Color.rgb gives full alpha, so this also replaces the alpha of 100 set in init.
		lightPaint.setColor(Color.rgb(r, g, b));
		invalidate();
	}
	public void setCoding(String coding)
	{
		this.coding = coding;
	}
	/**设置常规歌词RGB色值
	 * @param r		0-255
	 * @param g		0-255
	 * @param b		0-255
	 */
	public void setTextColor(int r,int g,int b)
	{
		paint.setColor(Color.rgb(r, g, b));
		invalidate();
	}
	/**
	 * 把播放器总时间告诉歌词
	 * @param dur		总时间
	 */
	public void setSongLength(int dur)
	{
		// The duration also bounds seeks and the tail progress; while it is 0,
		// GetPlayedSentenceNumber returns 0 and a drag seeks to 0.
		mSongDurTime = dur;
		// A wrapped last line is timed up to the song length, so the lyrics are wrapped again when
		// it changes.
		if (curLrc.songLength == dur)
			return;
		curLrc.songLength = dur;
		curLrc.cutText(paint);
	}
	/**
	 * 把播放器当前时间告诉歌词
	 * @param cur		当前时间
	 */
	public void setcurLength(int cur)
	{
		// Ignored during a drag so the lyrics stay at the frozen holdPos; this method does not
		// call invalidate.
		if (!bHold) {
			mCurPlayTime = cur;
		}
	}
	/**
	 * 把播放器告诉歌词
	 * @param player		播放器
	 */
	public void setMediaPlayer(MediaPlayer player)
	{
		mPlayer = player;
	}
	
	public void init()
	{
		paint = new Paint();
		paint.setTextSize(textsize);
		paint.setColor(Color.rgb(141, 137, 136));
		paint.setAntiAlias(true);
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Line height from the font metrics plus 3 px; SetTextSize recomputes it without the extra
		// 3.
		fheight = (int) Math.ceil(fm.descent - fm.ascent)+3;
		lightPaint = new Paint();
		lightPaint.setTextSize(lighttextsize);
		lightPaint.setColor(Color.rgb(255, 128, 0));
		lightPaint.setAntiAlias(true);
		// Alpha 100 out of 255 makes the highlight partly transparent.
		lightPaint.setAlpha(100);
	}

	public void SetTextSize(int size)
	{
		textsize = size;
		// The highlight size is always 5 larger, so 20 gives 25; lines are re-wrapped because
		// their measured widths change.
		lighttextsize = size+5;
		paint.setTextSize(textsize);
		lightPaint.setTextSize(lighttextsize);
		Paint.FontMetrics fm = paint.getFontMetrics();
		fheight = (int) Math.ceil(fm.descent - fm.ascent);
		if (curLrc != null)
			curLrc.cutText(paint);
		invalidate();
	}
	
	public CLrcCtrl(Context context) {
		// Starting with empty lyrics keeps curLrc non-null for the setters and onDraw; movable
		// stays false until readlrc succeeds.
		super(context);curLrc = new CLrc("");
		pHoldLrc = null;
		bMoved = false;
		bHold = false;
		mSongDurTime = 0;
		holdSongdur = 0;
		init();
	}
	public CLrcCtrl(Context context, AttributeSet attrs) {
		super(context, attrs);curLrc = new CLrc("");
		pHoldLrc = null;
		bMoved = false;
		bHold = false;
		mSongDurTime = 0;
		holdSongdur = 0;
		init();
	}
	
	public CLrcCtrl(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs,defStyle);curLrc = new CLrc("");
		pHoldLrc = null;
		bMoved = false;
		bHold = false;
		mSongDurTime = 0;
		holdSongdur = 0;
		init();
	}

	
	
	/**
	 * 加载歌词文件
	 * @param str		歌词文件路劲
	 */
	public void readlrc(String str) {
		// A missing file empties the current lyrics and clears movable; any exception while
		// reading or parsing also clears movable, so the message is drawn instead.
		FileInputStream fis = null;

		try {
			File saveFile = new File(str);
			if (!saveFile.exists())//文件不存在，出错咯
			{
				movable = false;
				curLrc.mLrcSrc.clear();
				curLrc.sentences.clear();  
				return;
			}
			fis = new FileInputStream(saveFile);
			String strTemp = "";
			if (fis != null) {  
				// available() is taken as the whole file size and read in one call, then decoded
				// with the charset in coding, GBK unless setCoding changed it.
				int length = fis.available();
				byte[] buffer = new byte[length];  
				fis.read(buffer);  
				strTemp = EncodingUtils.getString(buffer, coding);                       
			}
			curLrc = new CLrc(strTemp);
			// Before onSizeChanged width is 0, so cutText leaves lines unwrapped until the view is
			// sized.
			curLrc.maxWidth = width;
			curLrc.songLength = mSongDurTime;
			curLrc.cutText(paint);
			// Set even when the text yielded no timed lines.
			movable = true;
		} catch (Exception e)//出错咯
		{
			movable = false;
		} finally {
			if (fis != null) {  
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returns true for every event so the view keeps receiving the whole gesture; a press
		// starts a hold even without lyrics, but moves are ignored then, so the release does not
		// seek.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN :
			onLBTDown(event);	 
			break;
		case MotionEvent.ACTION_MOVE :
			if (movable)
			{
				OnMouseMove(event);
			}
			break;
		case MotionEvent.ACTION_UP :
			OnLBTUp(event);	
			break;
		case MotionEvent.ACTION_CANCEL :break;	
		}
		return true;
	}

	private void onLBTDown( MotionEvent event) {
		bMoved = false;

		if (curLrc != null) {	
			bHold = true;
			pHoldLrc = curLrc.Copy();					// 进入拖动模式的时候什么都不能变
			// holdPos freezes the lyric time (offsets subtracted, as in onDraw) used for both
			// drawing and seeking during the drag.
			holdPos  = (int)(mCurPlayTime - (curLrc.offset + curLrc.exOffset));		// 拖动开始的时间记录下来
			if (holdPos < 0) holdPos = 0;
			movingY = (int)event.getY();												// 开始做拖动记录
			holdY = (int)event.getY();
			invalidate();
		}


	}

	private void OnMouseMove(MotionEvent event) {
		if (bHold) {
			movingY = (int)event.getY();
			bMoved = true;

			invalidate();
		}

	}

	private void OnLBTUp(MotionEvent event) {
		if (curLrc != null && bMoved && bHold) {	

			// 计算手指的Y最后移动到了哪里
			CLrc pLrc              = curLrc;							// 获取当前的LRC
			int	dwSongDurTime	   = mSongDurTime;
			int	dwVOffset		   = VOFFSET_100 * fheight / 100;
			// Starts from the line number at the frozen holdPos and adds the drag converted to
			// lines; moving the finger up makes nMoveY positive and goes to later lines, so 3.2
			// plus a 68 px upward drag at a 34 px pitch gives 5.2.
			float  fCurPlayLineNumber = pLrc.GetPlayedSentenceNumber (dwSongDurTime, holdPos);	// 当前的歌词滚到第几行
			int	 nMoveY            = holdY - (int)event.getY();
			float  fTempLineNumber   = ((float)nMoveY) / ((float)(fheight + dwVOffset));
			float  fCurrentLineNumber = fCurPlayLineNumber + fTempLineNumber;

			// The cast truncates toward zero, so -0.5 gives 0; that is why the negative case is
			// tested before the index.
			int		cL_i = (int)fCurrentLineNumber;
			float	cL_f = fCurrentLineNumber - cL_i;
			int	seekPos = 0;

			if (pLrc.sentences != null && pLrc.sentences.size () > 0)
			{
				if (fCurrentLineNumber < 0)
				{
					// Between -1 and 0 the seek is a share of the lead-in, so -0.5 with the first
					// line at 10000 gives 5000; below -1 the result is negative and later clamped
					// to 0.
					seekPos = (int)((fCurrentLineNumber + 1) * pLrc.sentences.get (0).fromTime);
				}
				else if (cL_i >= pLrc.sentences.size ())
				{
					int t = (int)pLrc.sentences.get (pLrc.sentences.size () - 1).toTime;
					if (t > dwSongDurTime)
						t = dwSongDurTime;
					// Past the end, the amount beyond size scales the tail between the last line's
					// capped end and the duration.
					seekPos = (int)(t + (fCurrentLineNumber - pLrc.sentences.size ()) * (dwSongDurTime - t));
				}
				else
				{
					int	t = 0;
					if (cL_i < pLrc.sentences.size () - 1)
						t = (int)(pLrc.sentences.get (cL_i + 1).fromTime - pLrc.sentences.get (cL_i).fromTime);
					else
					{
						int ttoTime = (int)pLrc.sentences.get (cL_i).toTime;
						if (ttoTime > dwSongDurTime)
							ttoTime = dwSongDurTime;
						t = (int)(ttoTime - pLrc.sentences.get (cL_i).fromTime);
					}
					
					seekPos = (int)(pLrc.sentences.get (cL_i).fromTime + t * cL_f);
				}
			}

			// Back from lyric time to player time.
			seekPos += (int)(pLrc.offset + pLrc.exOffset);
			// 超出界限
			if (seekPos < 0)						seekPos = 0;
			if (seekPos > dwSongDurTime)	seekPos = dwSongDurTime;

			// 设置播放器
			mPlayer.seekTo(seekPos);
			// Stored in player time, matching what setcurLength supplies.
			mCurPlayTime = seekPos;
		}

		// 最后清楚相关信息
		bHold = false;
		pHoldLrc = null;
		holdPos  = 0;

		invalidate();
	}
	private float	mStart = 0;
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);	
		if (!movable)
		{
			String text = "\u627e\u4e0d\u5230\u6b4c\u8bcd\u6587\u4ef6!";
			float cx = lightPaint.measureText(text);
			float x = (width - cx)/2;//获得画笔的起始位置 
			float y = (float)(height)/2;
			canvas.drawText(text, x, y, lightPaint);//输出文本
			return;
		}
		else
		{
			int		dwSongDurTime	= mSongDurTime;
			int		dwPlayedTime	= (int)(mCurPlayTime - (curLrc.offset + curLrc.exOffset));
			if (dwPlayedTime < 0) dwPlayedTime = 0;
			// During a hold the frozen holdPos replaces the live time, as in OnLBTUp.
			if (bHold) dwPlayedTime = holdPos;

			int		nPlayingSentence  = curLrc.FindPlayingSentence (dwPlayedTime);											// 当前播放到了哪句歌词
			float		fCurrentLineNumber = curLrc.GetPlayedSentenceNumber (dwSongDurTime, dwPlayedTime);	// 当前的歌词滚到第几行
			int		dwVOffset         = VOFFSET_100 * fheight / 100;
			// Pixel distance from the first line's top to the current position; line number 2.5 at
			// a 34 px pitch gives 85.
			float		vOff    = fCurrentLineNumber * ((float)fheight + dwVOffset);
			float	baseValue = height / 2;
			if (bHold)
			{
				float		fMovedY = movingY - holdY;

				// Clamps the drag so the first line's top cannot go below the middle (only while
				// vOff is positive) and the last line's bottom cannot go above it.
				if (fMovedY > vOff && vOff > 0)							fMovedY = vOff;
				else if (fMovedY < vOff - (fheight + dwVOffset) * curLrc.sentences.size ())	fMovedY = vOff - (fheight + dwVOffset) * curLrc.sentences.size ();

				baseValue = baseValue + fMovedY;
			}

			float		fCurPlayFromY = baseValue - vOff;
			if (!bHold)
			{
				// 优化
				// 松手的时候，需要启用一次优化，防止歌词上跳
				if (mStart > fCurPlayFromY && mStart - fCurPlayFromY < fheight)
				{
					// When the new top is less than one line height above the last drawn one, it
					// moves a fifth of the gap per frame, so a 20 px gap shrinks to 16; larger or
					// downward changes jump at once.
					float		fPer = (mStart - fCurPlayFromY) / 5;

					mStart  -= fPer;
					fCurPlayFromY = mStart;
				}
				else
					mStart = fCurPlayFromY;
			}

			int markcut = 0;
			// Pieces of a wrapped line share a nonzero cutmark, so every piece of the playing line
			// is highlighted; with no playing sentence markcut stays 0, which matches nothing.
			if (nPlayingSentence < curLrc.sentences.size() && nPlayingSentence >= 0)
			{
				CLrcSentence pPlaySen  = curLrc.sentences.get(nPlayingSentence);
				markcut = pPlaySen.cutmark;
			}
			for (int i = 0; i < curLrc.sentences.size(); i ++)
			{
				float		s = fCurPlayFromY + i * (fheight + dwVOffset);
				float		e = s + (fheight + dwVOffset);


				// 渲染歌词
				//////////////////////////////////////////////////////////////////////////
				
				if ((s >= 0 && s < height) || (e >= 0 && e < height)) {
					CLrcSentence		    pS    = curLrc.sentences.get(i);

					if (pS.GetText().length() > 0)
					{		
						String text = pS.GetText();
						float cx = paint.measureText(text);//根据要显示的文本，算出它显示时候的宽度
						boolean status = false;	
						if ((i == nPlayingSentence) || (pS.cutmark != 0 && pS.cutmark == markcut))//判断当前行是不是需要高亮显示
						{
							status = true;
							cx = lightPaint.measureText(text);//根据要显示的文本，算出它显示时候的宽度
						}
						else
						{
							status = false;
							cx = paint.measureText(text);//根据要显示的文本，算出它显示时候的宽度
						}
						float x = (width- cx)/2;//获得画笔的起始位置 
						// The baseline sits half a line height above the bottom of the line's
						// slot.
						float y = s + (e-s)-(fheight/2);
						if (status)//判断当前行是不是需要高亮显示
							canvas.drawText(text, x, y, lightPaint);//输出文本
						else
							canvas.drawText(text, x, y, paint);//输出文本
					}

					
				}
			}
			// 渲染在哪里拖拽
			if (bHold && bMoved) 
			{
				// 拖动的时候窗口中间会有条线
				canvas.drawLine(0, height/2, width, height/2, paint);
			}

		}
		super.onDraw(canvas);
		
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh){
		height = h;
		width = w;
		// Records the size and re-wraps the lyrics to the new width; a zero width is skipped.
		if (w > 0 && curLrc != null)
		{
			curLrc.maxWidth = width;
			curLrc.cutText(paint);
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}


}
