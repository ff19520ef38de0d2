/*
 * Specializes the shared pinball activity. onCreate calls u5104.三 first, then fills m_Services and
 * m_Interfaces and only afterwards runs the base onCreate, and finally hands the activity to Kiwi.
 * Online and login changes from the AGS online interface reach native code through the two JNI
 * callback classes, and EULA acceptance starts the AGS login. The onStart, onResume, onPause,
 * onStop and onDestroy overrides run the base class first and Kiwi second. Activity results and
 * dialogs go to Kiwi first and fall back to the base class only when Kiwi does not handle them.
 */
package com.lanlerel.PortalPinball;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.android.Kiwi;
import com.lanlerel.Interfaces.AGSOnlineInterface;
import com.lanlerel.Interfaces.AmazonStoreInterface;
import com.lanlerel.Interfaces.FlurryInterface;
import com.lanlerel.Interfaces.OnlineInterface;
import com.lanlerel.Services.AGS.AGSService;
import com.lanlerel.ZenPinball.DownloadFileToFileJob;
import com.lanlerel.ZenPinball.FacebookHandler;
import com.lanlerel.ZenPinball.FacebookInterface;
import com.lanlerel.notification.AdmService;
import com.lanlerel.px.JniLib;

import java.util.EnumSet;

import unnamed.u5104;

public class MainActivity extends com.lanlerel.ZenPinball.MainActivity
{
   /* Constructors */
   public MainActivity() {
       // Set in the constructor so the inherited flag is already true when any lifecycle method
       // runs.
       m_useResolutionLimit = true;
   }

   /**
    * Registers the services and interfaces in a fixed order and only then calls the base onCreate,
    * so both lists are filled before it runs; the AGS online interface gets both callbacks before
    * it is added.
    */
   private void onCreateMainActivity(final Bundle savedInstanceState) {
      m_Services.add( new FacebookHandler() );
      AGSOnlineInterface lOnlineInterface = new AGSOnlineInterface();
      lOnlineInterface.setOnlineStateCallback(new JNIOnlineStateCallback());
      lOnlineInterface.setLoginStateCallback(new JNILoginStateCallback());
      m_Interfaces.add(lOnlineInterface);

      m_Services.add( new AGSService(EnumSet.of(
            AmazonGamesFeature.Achievements,
            AmazonGamesFeature.Leaderboards)) );
      m_Interfaces.add( new AmazonStoreInterface() );
      m_Services.add( new AdmService() );
      m_Interfaces.add( new FacebookInterface() );
      m_Interfaces.add(new FlurryInterface("YOUR_FLURRY_API_KEY"));
      super.onCreate(savedInstanceState);

   }
   /**
    * Forwards each online or offline change reported by the online interface straight to native
    * code.
    */
   public class JNIOnlineStateCallback implements OnlineInterface.OnlineStateCallback
   {
      @Override
      public void onOnlineStatechanged(boolean a_IsOnline) {
         JniLib.onOnlineStateChanged(a_IsOnline);
      }    
   }

   /**
    * Bridges login events to native code: a login passes the user data cast to AGSUserData, so it
    * must come from an AGSOnlineInterface, while a logout passes null.
    */
   public class JNILoginStateCallback implements OnlineInterface.LoginStateCallback
   {
      @Override
      public void onUserLoggedIn(OnlineInterface.UserData a_UserData) {
         JniLib.onUserLoggedIn((AGSOnlineInterface.AGSUserData) a_UserData);
      }    
      
      @Override
      public void onUserLoggedOut(OnlineInterface.UserData a_UserData) {
         JniLib.onUserLoggedOut(null);
      }    
   }
   
   /* Public methods */
   @Override
   protected void LoadJNILib() {
      // Loads AmazonGamesJni before jnilib; if either library is missing, System.loadLibrary
      // throws UnsatisfiedLinkError.
      System.loadLibrary("AmazonGamesJni");
      System.loadLibrary("jnilib");
   }

   @Override
   public void OnEULAAccepted( boolean result )
   {
      // The online interface is looked up by the name "Online"; when none is registered, no login
      // starts.
      AGSOnlineInterface lInterface = (AGSOnlineInterface) getInterface("Online");
      if( lInterface != null ) {
         lInterface.Login();
      }
   }
   
   @Override
   public void downloadFileToFile(int a_JobID, int a_ProgressID, String a_URL, String a_PostData, String fileName, boolean a_withHeader)
   {
      DownloadFileToFileJob lJob = null;
      // For URLs containing "nvidia", the file name is appended and the request goes out as a GET
      // with no post data and no header framing, so a URL ending in "dl/" with the name "t.pak"
      // becomes one ending in "dl/t.pak"; every other URL keeps the given post data and header
      // flag.
      if (a_URL.contains("nvidia")) {
         lJob = new DownloadFileToFileJob(a_JobID, a_ProgressID, a_URL + fileName, "", fileName, false);
      }
      else {
         lJob = new DownloadFileToFileJob(a_JobID, a_ProgressID, a_URL, a_PostData, fileName, a_withHeader);
      }
      JniLib.getJobManager().AddJob(lJob);
   }
   
   @Override
   public String getUserName()
   {
      // Returns the store's user ID, or "" when no interface named "Store" is registered.
      AmazonStoreInterface lStore = (AmazonStoreInterface) getInterface("Store");
      String valueString = "";
      if(lStore != null) {
         valueString = lStore.GetUserID();
      }
      return valueString;
   }

   @Override
   public void onActivityResult(final int requestCode, final int responseCode, final Intent intent) {
      // Kiwi gets the first look at each activity result; when it reports the result as handled,
      // the base class never sees it.
      if (Kiwi.onActivityResult(this, requestCode, responseCode, intent)) {
         return;
      }

      super.onActivityResult(requestCode, responseCode, intent);
   }

   @Override
   public void onCreate(final Bundle savedInstanceState) {
      // Runs before any registration and before the base onCreate.
      u5104.三(this);
      onCreateMainActivity(savedInstanceState);
      // Called only after the whole base onCreate has completed.
      Kiwi.onCreate(this, true);
   }

   @Override
   public Dialog onCreateDialog(final int id) {
      // A dialog Kiwi builds for this id wins; only a null return falls through to the base
      // dialog.
      final Dialog dialog = Kiwi.onCreateDialog(this, id);
      if (dialog != null) {
         return dialog;
      }

      return super.onCreateDialog(id);
   }

   @Override
   public Dialog onCreateDialog(final int id, final Bundle args) {
      // Kiwi is asked with the id alone, so args reach only the base implementation.
      final Dialog dialog = Kiwi.onCreateDialog(this, id);
      if (dialog != null) {
         return dialog;
      }

      return super.onCreateDialog(id, args);
   }

   @Override
   public void onDestroy() {
      // The base class tears down before Kiwi is notified, the same order the other lifecycle
      // overrides use.
      super.onDestroy();
      Kiwi.onDestroy(this);
   }

   @Override
   public void onPause() {
      super.onPause();
      Kiwi.onPause(this);
   }

   @Override
   public void onResume() {
      super.onResume();
      Kiwi.onResume(this);
   }

   @Override
   public void onStart() {
      super.onStart();
      Kiwi.onStart(this);
   }

   @Override
   public void onStop() {
      super.onStop();
      Kiwi.onStop(this);
   }
}
