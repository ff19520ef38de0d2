/*
 * Streams a download into a temporary work file under the app's files directory and moves it to
 * its final name once it succeeds. OnStart must run first, because it picks the directory and
 * builds the work file name that OnRun, OnFinished and OnCanceled use. OnRun resumes a non-empty
 * work file by appending to it and counting its bytes as already read, then lets DownloadJob.OnRun
 * feed each chunk to OnDataReceived. OnFinished renames the file, and GetResult reports the final
 * path along with the raw header.
 */
package com.lanlerel.ZenPinball;

import android.content.Context;
import android.os.Environment;

import com.lanlerel.px.JniLib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DownloadFileToFileJob extends DownloadJob 
{
   private static final boolean       m_DEBUG = false;
   private static final String      m_TAG   = "DownloadFileToFileJob";

   /**
    * Adds the final file path and the raw header to the job id and error code.
    */
   class Result extends JobRunResult
   {
      public String      m_FileName;
      public byte[]      m_Header;
      public int         m_HeaderSize;
   }
   /**
    * Holds the bare name until OnFinished succeeds, then the full path m_Path plus name.
    */
   protected String              m_FileName;
   protected String              m_Path;
   protected String              m_WorkFileName;
   /**
    * Opened only inside OnRun, in append mode when an earlier partial file is resumed.
    */
   protected FileOutputStream    m_FOS = null;

   public DownloadFileToFileJob(int a_ID, int a_ProgressCallbackID, String a_URL, String a_PostData, String a_FileName, boolean a_withHeader) 
   {
      super(a_ID, a_ProgressCallbackID, a_URL, a_PostData, a_withHeader);
      m_FileName = a_FileName;
   }

   @Override
   public JobRunResult GetResult() {
      Result result = new Result();
      result.m_JobID = m_ID;
      result.m_ErrorCode = m_ErrorCode;
      // buffer() is the header buffer's backing array, which can be longer than the header, so
      // only its first m_HeaderSize bytes are meaningful.
      if(m_Header != null)
         result.m_Header = m_Header.buffer();
      else
         result.m_Header = null;
      result.m_HeaderSize = m_HeaderSize;
      result.m_FileName = m_FileName;
      return result;
   }

   @Override
   public void OnCanceled() 
   {
      // Removes the partial work file, so a cancelled download starts over instead of resuming.
      File    file = new File(m_WorkFileName);
      if(file.exists() == true) {
         file.delete();
      }
   }

   @Override
   protected void OnDataReceived(byte[] buffer, int offset, int length) throws IOException
   {
      // Relies on m_FOS, which only OnRun opens; this method is called only from
      // DownloadJob.OnRun, which runs inside it.
      m_FOS.write(buffer, offset, length);
   }

   @Override
   public void OnFinished() 
   {
      super.OnFinished();
      File    file = new File(m_WorkFileName);
      // A missing work file with no earlier error becomes -3; any earlier error code is kept.
      if(file.exists() == false)
      {
         if(m_ErrorCode == 0)
            m_ErrorCode = -3;
      }
      else
      {
         // On error the work file stays in place, so the next run resumes from it.
         if(m_ErrorCode == 0)
         {
            // On success the stored name becomes the full path, so "t.pak" under m_Path
            // ".../files/" becomes ".../files/t.pak", and the work file moves there.
            m_FileName = m_Path + m_FileName;
            file.renameTo(new File(m_FileName));
         }
      }
   }

   @Override
   public void OnRun() 
   {
      File              file = new File(m_WorkFileName);
      try {
         // The read counter starts at zero, and only a non-empty existing work file raises it.
         m_ReadedByteNum.set(0);
         if(file.exists() == true && file.isFile() == true)
         {            
            long  flen = file.length();
            if(flen > 0)
            {
               // Resume: tell the server where to continue from
               if(m_WithHeader == true)
               {
                  // The resume point is written into the post data by replacing the text from
                  // "offset up to its newline, so "offset": 0 becomes "offset": 3000 when 3000
                  // bytes are held; without that key or a following newline the post data stays as
                  // it is.
                  int  ioff = m_PostData.indexOf("\"offset");
                  if(ioff != -1)
                  {
                     int   iend = m_PostData.indexOf("\n", ioff);
                     if(iend != -1)
                     {
                        m_PostData = m_PostData.substring(0, ioff) + "\"offset\": " + flen + m_PostData.substring(iend);
                     }
                  }
               }
               // Without header mode, this count makes DownloadJob ask for a Range starting at the
               // held length.
               m_ReadedByteNum.set((int)flen);
               m_FOS = new FileOutputStream(file, true);
            }
         }
         // A new or empty work file is opened without append, which truncates it.
         if(m_FOS == null)
            m_FOS = new FileOutputStream(file, false);
         super.OnRun();
      } catch (IOException e) {
         // Failing to open the file sets -1; errors inside super.OnRun are recorded there.
         m_ErrorCode = -1;
      } finally {
         try {
            if (m_FOS != null) {
               m_FOS.close();
            }
         } catch (IOException e) {
         }
      }
   }

   @Override
   public void OnStart() 
   {
      // Uses external app storage when it is mounted and internal app storage otherwise; both
      // paths end with "/".
      String       state = Environment.getExternalStorageState();
      Context      act = JniLib.getActivity();
      if (Environment.MEDIA_MOUNTED.equals(state)) {
         m_Path = act.getExternalFilesDir(null).getAbsolutePath();
         m_Path += "/";
      }
      else {
         m_Path = act.getFilesDir().getAbsolutePath();
         m_Path += "/";
      }
      // The name "t.pak" gives the work file path plus "tmp_t.pak.tmp".
      m_WorkFileName = m_Path + "tmp_" + m_FileName + ".tmp";
   }
}
