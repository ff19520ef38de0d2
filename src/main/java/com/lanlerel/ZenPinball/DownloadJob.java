/*
 * Base for HTTP download jobs. OnRun opens the URL and sends the post data as a POST body when
 * there is any. It then hands the response body to the subclass through OnDataReceived while
 * counting bytes. In header mode the body starts with an 8-byte prefix and a header that is
 * buffered and parsed for the total size. Otherwise the total comes from the content length, and
 * an earlier byte count becomes a Range request or is skipped. Caught failures set m_ErrorCode: -1
 * for I/O errors, -2 for an interrupted wait and -3 for a stream that ends before a full header.
 */
package com.lanlerel.ZenPinball;

import com.lanlerel.px.JniLib;
import com.lanlerel.px.Job;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.util.ByteArrayBuffer;

public abstract class DownloadJob extends Job
{
   private static final boolean m_DEBUG = false;
   protected String              m_URL;
   /**
    * Counts bytes received, including those an earlier run already saved; it is atomic so
    * GetReadedByteNum can be read from a thread other than the one running OnRun.
    */
   protected AtomicInteger       m_ReadedByteNum = new AtomicInteger(0);
   /**
    * Expected total size, taken from the header's "size = " field in header mode and from the
    * content length otherwise; 0 when unknown.
    */
   protected AtomicInteger       m_FileByteNum = new AtomicInteger(0);
   /**
    * Allocated only in header mode, with 1024 bytes of starting capacity.
    */
   protected ByteArrayBuffer     m_Header = null;
   /**
    * Header length taken from the stream prefix; 0 until the prefix has been parsed.
    */
   protected int                 m_HeaderSize = 0;
   protected boolean             m_WithHeader = false;
   /**
    * Must not be null: an empty string means GET, and anything else is sent as the POST body.
    */
   protected String              m_PostData;
   /**
    * -1 turns off progress reports in Tick.
    */
   protected int                 m_ProgressCallbackID;

   public DownloadJob(int a_ID, int a_ProgressCallbackID, String a_URL, String a_PostData, boolean a_withHeader)
   {
      super(a_ID);
      m_URL = a_URL;
      m_WithHeader = a_withHeader;

      if (m_WithHeader) m_Header = new ByteArrayBuffer(1024);

      m_PostData = a_PostData;
      m_ProgressCallbackID = a_ProgressCallbackID;
   }

   public int GetFileByteNum() {
      return m_FileByteNum.get();
   }

   public int GetReadedByteNum() {
      return m_ReadedByteNum.get();
   }

   protected abstract void OnDataReceived(byte[] buffer, int offset, int length) throws IOException;

   @Override
   protected void OnFinished()
   {
   }

   /**
    * Decodes the buffered header as UTF-8 and takes the number between "size = " and the next
    * newline, so "size = 52000" followed by a newline sets the total to 52000; if either marker is
    * missing, the total is left unchanged.
    */
   protected void OnHeaderReceived()
   {
      try
      {
         String str_data = new String(m_Header.buffer(), "UTF-8");

         int    start;

         start = str_data.indexOf("size = ");
         if(start != -1)
         {
            start += 7;
            int end = str_data.indexOf("\n", start);
            if(end != -1)
            {
               m_FileByteNum.set(Integer.parseInt(str_data.substring(start, end)));
            }
         }
      }
      catch (UnsupportedEncodingException e)
      {
         e.printStackTrace();
      }
   }

   @Override
   public void OnRun()
   {
      InputStream in = null;
      HttpURLConnection urlConnection = null;
      BufferedInputStream bis = null;
      try 
      {
         URL url = new URL(m_URL);
         urlConnection = (HttpURLConnection) url.openConnection();

         // Header-mode resumes pass the offset in the post data instead, so only plain downloads
         // ask for a Range; 3000 held bytes send "bytes=3000-".
         if (!m_WithHeader && m_ReadedByteNum.get() > 0) {
            urlConnection.setRequestProperty("Range", "bytes=" + m_ReadedByteNum.get() + "-");
         }

         // Set timeouts
         urlConnection.setConnectTimeout(120000);
         // Connecting may take up to 120 s and each read up to 100 s; a timeout arrives as an
         // IOException and sets -1.
         urlConnection.setReadTimeout(100000);

         // The body must be written before getInputStream is called, so the POST goes out before
         // the response is read.
         if (m_PostData.length() > 0) {
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/octet-stream");

            DataOutputStream ds = new DataOutputStream(urlConnection.getOutputStream());

            ds.write(m_PostData.getBytes("UTF-8"));
            ds.flush();
            ds.close();
         }

         in = urlConnection.getInputStream();
         bis = new BufferedInputStream(in);
         byte[] buffer = new byte[1024];
         int size = 0;

         if (m_WithHeader) {
            // First 8 bytes: magic (low 32 bits) and header size (high 32 bits)
            long hs = 0;
            int pos = 0;
            while (m_Thread.isInterrupted() == false) {
               size = bis.read(buffer, 0, 1024);
               if (size != -1) {
                  int i = 0;
                  while (i < size && pos < 8) {
                     // Java bytes are signed, so negative values get 256 added; -16 becomes 240.
                     long v = buffer[i];
                     if (v < 0) {
                        v += 256;
                     }
                     // The prefix is little-endian, with byte n landing at bits 8n; bytes 4 to 7
                     // of 20 00 00 00 give a header size of 32.
                     hs |= (v << (pos * 8));
                     pos++;
                     i++;
                     if (pos == 8) {
                        long mask = (1L << 32) - 1L;
                        // The low 32 bits must equal this fixed value; anything else throws an
                        // IOException, which sets -1.
                        if ((int) (hs & mask) != -1357432432) {
                           throw new IOException("Invalid stream: " + (hs & mask));
                        }
                        m_HeaderSize = (int) (hs >> 32);
                        break;
                     }
                  }
                  // Header bytes are copied one at a time until m_HeaderSize is reached, across as
                  // many reads as that takes.
                  while (i < size && m_Header.length() < m_HeaderSize) {
                     m_Header.append(buffer, i, 1);
                     i++;
                  }
                  if (m_Header.length() == m_HeaderSize) {
                     OnHeaderReceived();
                  }
                  // Bytes past the header in this chunk are body data: they are counted and passed
                  // on, and the break hands over to the common read loop with size not -1.
                  int left = size - i;
                  if (left > 0) {
                     m_ReadedByteNum.addAndGet(left);
                     OnDataReceived(buffer, i, left);
                     break;
                  }
               }
               else {
                  // Check is it valid header?
                  if (m_Header.length() >= m_HeaderSize && m_Header.length() != 0 && m_HeaderSize != 0) {
                     // it is it valid header, so connection is lost after reading header
                  }
                  else {
                     // End of stream with a missing or partial header gives -3; after a complete
                     // header it is no error, and size -1 skips the read loop.
                     m_ErrorCode = -3;
                  }
                  break;
               }
            }
         }
         else {
            // getContentLength is -1 when the length is unknown. With a Range request it gives
            // only the remaining part, so 3000 bytes read plus 2000 sent gives 5000. An unknown
            // length with nothing read gives 0. A server that ignores the Range answers 200 with
            // the whole file: its length is the total, and the bytes already held are read past.
            int left = urlConnection.getContentLength();
            int held = m_ReadedByteNum.get() > 0 && urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK ? m_ReadedByteNum.get() : 0;
            int fileLength = left + m_ReadedByteNum.get() - held;
            if (fileLength > 0) m_FileByteNum.set(fileLength);
            else m_FileByteNum.set(0);
            // Reads and discards the bytes already held when the whole file came back, at most
            // 1024 per read, so 3000 held bytes take reads of 1024, 1024 and 952; end of stream
            // stops it early.
            for (; held > 0 && size != -1; held -= size) {
               size = bis.read(buffer, 0, Math.min(held, buffer.length));
            }
         }
         // We have to check m_ErrorCode, because when we got
         // error code from inputStream.read, it is not 0.
         // If it's 0 we are continuing to read response

         if (size != -1 && m_ErrorCode == 0)
         {
            // Reads until end of stream or an interrupt; a zero-byte read leads to a 10 ms sleep
            // and a retry, and an interrupt during that sleep sets -2.
            while (m_Thread.isInterrupted() == false)
            {
               for (;;)
               {
                  size = bis.read(buffer, 0, buffer.length);
                  if (size > 0) {
                     // Data reaches the subclass before it is counted, so the count never includes
                     // bytes that have not been handed over.
                     OnDataReceived(buffer, 0, size);
                     m_ReadedByteNum.addAndGet(size);
                  }
                  else {
                     break;
                  }
                  if (m_Thread.isInterrupted()) break;
               }
               if (size == -1) {
                  /* Ok, file loading complete */
                  break;
               }
               else {
                  // Wait before next attempt to read stream
                  Thread.sleep(10);
               }
            }
         }
         urlConnection.disconnect();
      } catch (IOException e) {
         m_ErrorCode = -1;
      } catch (InterruptedException e) {
      m_ErrorCode = -2;
   } finally 
   {
      try 
      {
         if (bis != null) {
            bis.close();
         }
         if (in != null) {
            in.close();
         }
         if (urlConnection != null) {
            urlConnection.disconnect();
         }
      } catch (IOException e) {
      }
   }
}

	@Override
	public void Tick() 
	{
		// Reports progress through JniLib on each tick unless the callback id is -1.
		if(m_ProgressCallbackID != -1)
			JniLib.onJobTick(m_ProgressCallbackID, this);
	}
}
