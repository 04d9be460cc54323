package mx.vw.swf.baseapp.intf;

/**
 * The application's data repository, as the timers receive it; FwkCatContentDAO is the bean behind
 * it.
 */
public interface DataRepository {
}
