package unnamed;

final class UrlLauncher implements Runnable {

   private SplashCanvas midlet;


   UrlLauncher(SplashCanvas midlet) {
      this.midlet = midlet;
   }

   public final void run() {
      try {
         SplashCanvas.getMidlet(this.midlet).platformRequest(SplashCanvas.getUrls(this.midlet)[SplashCanvas.getPageIndex(this.midlet)]);
      } catch (Exception e) {
         // a failed platform request is ignored
      }

   }
}
