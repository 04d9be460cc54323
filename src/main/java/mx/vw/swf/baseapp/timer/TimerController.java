/*
 * Polls catalog rows named timer.<name>.Control on its own interval timer and turns a value of
 * start or stop into a call on the timer bean registered under that name. Timer beans call
 * addTimerObj at startup. Each timeout reloads the interval setting and the control rows;
 * controlTimers then acts on them and writes back started or stopped, so each command runs once.
 * The bean starts eagerly after SvcFramework and FwkCatContentDAO, and its container-managed lock
 * makes waiting callers give up after 10000 milliseconds.
 */
package mx.vw.swf.baseapp.timer;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.ejb.AccessTimeout;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.Remove;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.Timeout;
import javax.ejb.Timer;
import javax.ejb.TimerService;
import javax.inject.Inject;

import mx.vw.fwk.core.model.FwkCatApps;
import mx.vw.fwk.core.model.FwkCatContent;
import mx.vw.swf.baseapp.BaseConstants;
import mx.vw.swf.baseapp.intf.DataRepository;
import mx.vw.swf.baseapp.svc.SvcFramework;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
@AccessTimeout(10000)
@DependsOn({
    "SvcFramework", "FwkCatContentDAO"
})
@Startup
public class TimerController implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger LOGGER = LoggerFactory.getLogger(TimerController.class);

    @Inject
    SvcFramework svcFramework;
    @Resource
    TimerService timerService;
    @Inject
    DataRepository da;

    private int startHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    private int startMinutes = Calendar.getInstance().get(Calendar.MINUTE);
    // May exceed 59; the lenient Calendar carries it over, so an instance made at 10:15:45 first
    // fires at 10:16:15.
    private int startSecond = Calendar.getInstance().get(Calendar.SECOND) + 30;
    // One hour by default, replaced only by a positive timer.Controller.Intervalo value.
    private int intervalInSeconds = 3600;

    FwkCatApps currentApp;
    private Map<String, FwkCatContent> timers = new HashMap<>();
    private Map<String, TimerInterface> timerObj = new HashMap<>();

    // Names with no registered object are ignored here, yet controlTimers still rewrites their
    // row.
    private void startStopTimer(String nomTimer, boolean startIt) {
        if (null != timerObj.get(nomTimer)) {
            timerObj.get(nomTimer).startStopTimer(startIt);
        }
    }

    // A later call with the same name replaces the earlier object, as happens when a timer bean
    // restarts through startUpTimer.
    public void addTimerObj(String name, TimerInterface timerObjToAdd) {
        timerObj.put(name, timerObjToAdd);
    }

    private void getParameters() {

        List<FwkCatContent> configs =
                svcFramework.findAllBySystemPropStartsWith(BaseConstants.BASE_APPID,
                        BaseConstants.BASE_PARAMS_ID_ADMIN, "timer.Controller.");

        for (FwkCatContent config : configs) {

            // Every timer.Controller. row is parsed, but only Intervalo is used; non-numeric
            // values and zero keep the current interval.
            Integer valueInt;
            try {
                valueInt = Integer.valueOf(config.getValue());
            } catch (Exception e) {
                valueInt = null;
            }

            if (null != valueInt && valueInt >= 0
                    && "timer.Controller.Intervalo".equalsIgnoreCase(config.getKeyValue())) {
                if (valueInt > 0) {
                    intervalInSeconds = valueInt;
                }
            }
        }

    }

    @PostConstruct
    public void startUpTimer() {
        getParameters();
        getTimersMap();
        // Cancels any timer this bean already owns, so a restart does not stack a second interval
        // timer.
        shutDownTimer();

        Calendar initExpiration = Calendar.getInstance();
        initExpiration.set(Calendar.HOUR_OF_DAY, startHour);
        initExpiration.set(Calendar.MINUTE, startMinutes);
        initExpiration.set(Calendar.SECOND, startSecond);

        // Multiplying by 1000L keeps the product in long range; the interval is fixed when the
        // timer is created, so an Intervalo change read on a timeout takes effect only at the next
        // startup.
        long intervalDuration = intervalInSeconds * 1000L;
        LOGGER.info(
                "Timer Controller STARTED - create new timer service at {} , with {} interval in seconds.",
                initExpiration.getTime(), intervalDuration / 1000);
        timerService.createTimer(initExpiration.getTime(), intervalDuration, null);
    }

    @Remove
    @PreDestroy
    public void terminateTimer() {
        // Sin acciones al destruir el Timer Controller
    }

    public void shutDownTimer() {

        Collection<Timer> timersCollection = timerService.getTimers();

        if (timersCollection != null) {
            LOGGER.info("Timer Controller SHUTTING DOWN - existing timers? {}", timersCollection);
            for (Timer timer : timersCollection) {
                timer.cancel();
                LOGGER.info("Timer Controller STOPPED - timer {} .", timer);
            }
        }
    }

    @Timeout
    public void execute() {
        LOGGER.info("Timer Controller EXECUTING on timeout.");
        getParameters();
        getTimersMap();
        controlTimers();
    }

    private void getTimersMap() {
        // A new map is built on each call, so rows removed from the catalog drop out; the key is
        // the full property name, and a repeated key keeps the last row.
        timers = new HashMap<>();
        List<FwkCatContent> configs = svcFramework.findAllBySystemPropMatches(
                BaseConstants.BASE_APPID, BaseConstants.BASE_PARAMS_ID_ADMIN, "timer.%.Control");

        for (FwkCatContent config : configs) {
            timers.put(config.getKeyValue(), config);
        }
    }

    private void controlTimers() {
        for (Map.Entry<String, FwkCatContent> timer : timers.entrySet()) {
            FwkCatContent config = timer.getValue();
            // Only the leading "timer." and the trailing ".Control" are taken off; for example
            // "timer.EnvioPendiente.Control" becomes "EnvioPendiente".
            String nomTimer = timer.getKey().replaceFirst("^timer\\.", "").replaceFirst("\\.Control$", "");
            // Once rewritten to started or stopped, the value matches neither branch, so each
            // command acts on one tick only; any other value is left alone.
            if ("start".equalsIgnoreCase(config.getValue())) {
                startStopTimer(nomTimer, true);
                config.setValue("started");
                svcFramework.persistCatContent(config);
            }
            // Checked after the start branch, which has by then changed start to started, so one
            // row never triggers both.
            if ("stop".equalsIgnoreCase(config.getValue())) {
                startStopTimer(nomTimer, false);
                config.setValue("stopped");
                svcFramework.persistCatContent(config);
            }
        }
    }

    // Returns the live maps, not copies; the timers map is replaced on every timeout.
    public Map<String, FwkCatContent> getTimers() {
        return timers;
    }

    public Map<String, TimerInterface> getTimerObj() {
        return timerObj;
    }

}
