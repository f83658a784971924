/*
 * Copies a sample SQL update fragment into a buffer, removes the final comma when the trimmed text
 * ends with one, and prints the result with a prefix added.
 */
package com.selnovio;

public class Test {
	public static void main(String[] args) {
		String ss = ">>>UPDATE t_ichat_user SET visiable = '0', password = '123456', icon = 'UI_123456789', location = '示例省示例市示例区示例路', longitude = '118.157368', name = '\ufffd\ufffd\ufffd\ufffd', latitude = '24.488599', sex = '女',";
		StringBuilder sb = new StringBuilder(256);
		sb.append(ss);
		if(sb.length()>0)
		{
			if(sb.toString().trim().endsWith(","))
			{
				sb.deleteCharAt(sb.length() - 1);
			}
			System.out.println(">>>" + sb.toString());
		}
	}
}
