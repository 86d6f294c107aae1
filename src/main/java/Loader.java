public final class Loader extends Thread {

   static boolean requested;
   static boolean done;
}
