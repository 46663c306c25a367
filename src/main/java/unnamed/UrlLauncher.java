package unnamed;

/**
 * Asks the splash canvas's MIDlet to open, via platformRequest, the URL at the canvas's current
 * page index.
 */
final class UrlLauncher implements Runnable {

   private SplashCanvas canvas;


   UrlLauncher(SplashCanvas canvas) {
      this.canvas = canvas;
   }

   public final void run() {
      try {
         SplashCanvas.getMidlet(this.canvas).platformRequest(SplashCanvas.getUrls(this.canvas)[SplashCanvas.getPageIndex(this.canvas)]);
      } catch (Exception e) {
         // a failed platform request is ignored
      }

   }
}
