/*
 * Contract letting TimerController start, stop and run registered timer beans.
 */
package mx.vw.swf.baseapp.timer;

public interface TimerInterface {
	public void startUpTimer();
	public void startStopTimer(boolean startIt);
	public void execute();
	public void manualExecute();
}
