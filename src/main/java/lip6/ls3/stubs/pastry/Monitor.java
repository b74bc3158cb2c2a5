/*
 * Periodic timer task that reports node statistics while the simulation runs. Each run takes a new
 * snapshot from LS3PastryNode, reports its difference from the previous snapshot, and keeps it for
 * the next run. Reports go to a window when the graphic monitor is enabled, otherwise to a single
 * overwritten console line, and every tenth report is also logged in full.
 */
package lip6.ls3.stubs.pastry;

import java.util.TimerTask;

import lip6.ls3.kernel.Engine;
import lip6.ls3.kernel.History;
import lip6.ls3.kernel.Logger;
import lip6.ls3.kernel.Time;
import lip6.util.Format;

final class Monitor
  extends TimerTask
  implements Logger {

  private final static Engine engine = Engine.getInstance();
  private final static History history = History.getInstance("PastryMonitor");
  private final static LS3PastryConfiguration configuration = LS3PastryConfiguration.getInstance();

  // instance data ////////////////////////////////////////////////////////////////////////////////

  private int times;
  private Window window;
  private Statistics previous;
  
  Monitor() {
    // A report period of 0 leaves the task unscheduled and the window unset, so run never fires.
    if ( configuration.reportPeriod == 0)
      return;
    if ( configuration.graphicMonitor)
      window = new Window();
    long period = configuration.reportPeriod;
    // First run happens at once, then repeats every reportPeriod.
    Time.getTimer().schedule( this, 0, period);
  }

  public void run() {
    Statistics current = LS3PastryNode.getStatistics();
    // On the first run previous is still null, so compute receives null.
    report( current.compute( previous));
    previous = current;
  }

  void report( Statistics data) {
    if ( configuration.graphicMonitor)
      window.report( data);
    else
      System.err.print( Format.pad( data.toString( Statistics.SUMMARY), 132) + "\r");
    times++;
    // Every tenth report also writes the full statistics to the history.
    if ( times % 10 == 0)
      history.performance(this,data.toString( Statistics.FULL));
  }

  void stop() {
    cancel();
  }

  public long getTime() {
    return engine.getTime();
  }

  public String toString() {
    return "Pastry monitor";
  }
}
