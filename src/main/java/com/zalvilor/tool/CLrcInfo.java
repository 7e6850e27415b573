/*
 * Splits one fragment at the first mark character into name and value. It recognises time tags
 * such as '01:02.50', which give 62500 ms and set bTime, plus bLink when no text follows. It also
 * recognises 'key:value' attributes, whose value replaces the text after the mark.
 */
package com.zalvilor.tool;

class	CLrcInfo {
	public	String		markStr;
	public	String		text;
	public	String		name;
	public	String		value;
	public	boolean		bLink;
	public	boolean		bTime;					// 这个数据是时间行
	public	long		currentTime;

	public	CLrcInfo (String	 _markStr, String	 _text) 
	{
		name        = "";
		value       = "";

		markStr = _markStr;
		text = _text;

		bLink       = false;
		bTime       = false;
		currentTime = 0;

		int	 p = text.indexOf (_markStr);

		if (p != -1)
		{
			name  = text.substring(0, p);
			value = text.substring(p + 1);
			int mp = name.indexOf(":");
			if (mp != -1)
			{
				if  (name.charAt(0) >= '0' && name.charAt(0) <= '9')//判断是不是数字开头
				{
					currentTime += Integer.parseInt(name.substring(0,mp))*60*1000;
					currentTime += Double.parseDouble(name.substring(mp+1))*1000;
					if (value.equals(""))
						bLink = true;
					bTime = true;
				}
				else
				{
					value = name.substring(mp+1);
					name = name.substring(0,mp);
				}
			}

		}
				
	} 
	
}
