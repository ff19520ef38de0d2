/*
 * Downloads a picture into memory with a plain GET, without resuming. When the result is
 * requested, it decodes the bytes with BitmapFactory and repacks them: width and height as
 * big-endian shorts, then one RGBA int per pixel, row by row from the top.
 */
package com.lanlerel.ZenPinball;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class DownloadPictureToMemoryJob extends DownloadJob 
{
	class Result extends JobRunResult
	{
		public byte[]	m_Data;
	}
	
	protected ByteArrayOutputStream m_Data = null;
	
	public DownloadPictureToMemoryJob(int a_ID, int a_ProgressCallbackID, String a_URL) 
	{
		super(a_ID, a_ProgressCallbackID, a_URL, "", false);
		m_Data = new ByteArrayOutputStream();
	}

	@Override
	public JobRunResult GetResult() 
	{
		byte[] mc = m_Data.toByteArray();
		Bitmap bm = BitmapFactory.decodeByteArray(mc, 0, mc.length);
		// A failed download, or data that is no picture, has no result; its error code is reported.
		if (bm == null)
		{
			if (m_ErrorCode == 0)
				m_ErrorCode = -1;
			return null;
		}
		int w = bm.getWidth();
		int h = bm.getHeight();
		// 2 shorts (width, height) followed by RGBA pixels
		int s = 4 + w * h * 4;
		ByteBuffer bb = ByteBuffer.allocateDirect(s);
		bb.putShort((short)w);
		bb.putShort((short)h);
		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				int color = bm.getPixel(x, y);
				int a = Color.alpha(color);
				// Fully transparent pixels are written as opaque; every other alpha value is kept.
				if (a == 0) a = 255;
				// Packs R, G, B and A from the high byte to the low one; ByteBuffer writes
				// big-endian, so the bytes come out in that order.
				bb.putInt((Color.red(color) << 24) + (Color.green(color) << 16) + (Color.blue(color) << 8) + a);
			}
		}
		byte[] data = new byte[s];
		// rewind returns to the start, so the whole direct buffer is copied into a plain array.
		bb.rewind();
		bb.get(data);
		Result result = new Result();
		result.m_JobID = m_ID;
		result.m_ErrorCode = m_ErrorCode;
		result.m_Data = data;
		return result;
	}

	@Override
	protected void OnDataReceived(byte[] buffer, int offset, int length) throws IOException 
	{
		m_Data.write(buffer, offset, length);		
	}

}
