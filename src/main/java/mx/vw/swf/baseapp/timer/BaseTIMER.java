package mx.vw.swf.baseapp.timer;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.ejb.Timer;
import javax.ejb.TimerService;
import javax.inject.Inject;

import mx.vw.fwk.core.model.FwkCatAdmin;
import mx.vw.fwk.core.model.FwkCatApps;
import mx.vw.fwk.core.model.FwkCatContent;
import mx.vw.swf.baseapp.BaseConstants;
import mx.vw.swf.baseapp.intf.DataRepository;
import mx.vw.swf.baseapp.svc.SvcFramework;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for EJB timers whose settings live in config rows under the prefix "timer.<timerName>.",
 * read through svcFramework for timerAppId and timerPropAdminId.
 */
public abstract class BaseTIMER  implements TimerInterface {
	private static final Logger LOGGER = LoggerFactory.getLogger(BaseTIMER.class);
	public static final String TIMER_EXECUTING_TIMEOUT = "Timer {} executing on timeout.";
	public static final String TIMER_STARTED = "Timer {} STARTED - create service at {} with interval {} interval in seconds. Service Name: {}";
	public static final String TIMER_SHUTDOWN = "Timer {} SHUTTING DOWN - existing timers? {} Service Name: {}";
	public static final String TIMER_STOPPED = "Timer {} STOPPED - existing timers? {} Service Name: {}";
	public static final String TIMER_MUST_EXECUTE = "Timer {} must be executed";
	public static final String TIMER_MUST_NOT_EXECUTE = "Timer {} must NOT be executed";
	public static final String TIMER_EXECUTING = "Timer {} is being executed on timeout";
	public static final String TIMER_EXECUTING_MANUAL = "Timer {} is being executed manually";
	private static final String TRUE = "true";
	private static final String STOPPED = "stopped";
	
	@Inject protected SvcFramework svcFramework;
	@Inject protected TimerController timerController;
	@Inject DataRepository da;
	
	//Parametros configurables del timer
	private boolean timerEnabled = false;	
	private boolean checkDay = false;
	private int startDayType = Calendar.DAY_OF_MONTH;
	/**
	 * Defaults are taken from the clock when the instance is built, so an unconfigured timer
	 * starts about one minute after construction.
	 */
	private int startDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);	
	private boolean horaEspecifica=false;
	private int startHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);	
	/**
	 * Can reach 60; Calendar is lenient by default, so set(MINUTE, 60) rolls over to the next
	 * hour.
	 */
	private int startMinutes = Calendar.getInstance().get(Calendar.MINUTE) + 1;
	private int startSecond =  Calendar.getInstance().get(Calendar.SECOND);
	private int intervalInSeconds = 300;
	
	//Parametros seteables para clases extendidas
	protected Long timerAppId = BaseConstants.BASE_APPID;
	protected Long timerPropAdminId = BaseConstants.BASE_PARAMS_ID_ADMIN;
	protected String timerName = "BaseTimer";
	protected String timerServiceName = "BASE-TIMER";

	private FwkCatContent timerFwkCatContent;
	
	@Resource
	TimerService timerService;	
	
	public String getTimerParamPrefix(){
		return "timer.".concat(timerName).concat(".");
	}
	
	private String getTimerParamName(String nameToFormat){
		return getTimerParamPrefix().concat(nameToFormat);
	}
	
	/*
	 * Metodo que revisa en la base de datos si la bandera ForceShut esta en TRUE
	 */	
	private boolean getForceStop(){
		boolean stopProcess = false;
		// The lookup is by prefix, so keys such as "ForceShutX" also come back; the exact-key
		// check below filters them out.
		List<FwkCatContent> configs = svcFramework.findAllBySystemPropStartsWith(timerAppId, timerPropAdminId, getTimerParamName("ForceShut"));
		for (FwkCatContent config:configs){
			if (config.getKeyValue().equalsIgnoreCase(getTimerParamName("ForceShut"))){
				// A null value here throws NullPointerException; any value other than "true", in
				// any case, leaves the timer running.
				if (config.getValue().equalsIgnoreCase(TRUE)){
					stopProcess = true;	
				}
			}
		}	
		return stopProcess;
	}
	/*
	 * Metodo que convierte un String a Int
	 * Maneja Exception y regresa null
	 */
	private Integer stringToInt(String value){
		Integer valueInt;
		try{ 
			valueInt = Integer.valueOf(value); 
		} catch(Exception e){ 
			valueInt = null; 
			LOGGER.info("Error al convertir a Int");
		}
		return valueInt;
	}
	/*
	 * Metodo que inicializa el campo de Calendar usado para filtrar el dia a buscar
	 * Valida que el valor configurado sea mayor o igual a Cero 
	 * (en caso contrario se conserva el valor default Calendar.DAY_OF_MONTH)
	 */
	private void initParamTipoDiaEspecifico(FwkCatContent config){		
		Integer valueInt = stringToInt(config.getValue());
		if (null!=valueInt && valueInt>=0){
			// The value is used as a Calendar field index in mustExecute, so it must be a valid
			// field constant such as 5 for DAY_OF_MONTH or 7 for DAY_OF_WEEK.
			startDayType = valueInt;
		}
	}	

	/*
	 * Metodo que inicializa el parametro del dia a buscar
	 * Valida que el valor configurado sea mayor o igual a Cero 
	 * (en caso contrario se conserva el valor default establecido con la fecha del sistema)
	 */
	private void initParamDiaEspecifico(FwkCatContent config){		
		Integer valueInt = stringToInt(config.getValue());
		if (null!=valueInt && valueInt>=0){
			startDay = valueInt;
		}
	}
	
	/*
	 * Metodo que inicializa el parametro de la hora de inicio
	 * Setea la bandera horaEspecifica
	 * Valida que el valor configurado sea mayor o igual a Cero 
	 * (en caso contrario se conserva el valor default establecido con la hora del sistema)
	 */
	private void initParamHoraEspecifico(FwkCatContent config){
		Integer valueInt = stringToInt(config.getValue());
		if (null!=valueInt && valueInt>=0){
			// Only a valid hour turns on the "next day if already past" rule in startUpBaseTimer;
			// without it a past start time is left to the TimerService.
			horaEspecifica=true;
			startHour = valueInt;
		}
	}

	/*
	 * Metodo que inicializa el parametro de minutos de inicio
	 * Valida que el valor configurado sea mayor o igual a Cero 
	 * (en caso contrario se conserva el valor default establecido con los minutos del sistema)
	 */
	private void initParamMinutoEspecifico(FwkCatContent config){
		Integer valueInt = stringToInt(config.getValue());
		if (null!=valueInt && valueInt >= 0){
			startMinutes = valueInt;
		}
	}
	
	/*
	 * Metodo que inicializa el parametro de segundos de inicio
	 * Valida que el valor configurado sea mayor o igual a Cero 
	 * (en caso contrario se conserva el valor default establecido con los segundos del sistema)
	 */
	private void initParamSegundoEspecifico(FwkCatContent config){
		Integer valueInt = stringToInt(config.getValue());
		if (null!=valueInt && valueInt>=0){
			startSecond = valueInt;
		}
	}
	
	/*
	 * Metodo que inicializa el intervalo de ejecucion en segundos
	 * Valida que el valor configurado sea mayor a Cero 
	 * (en caso contrario se conserva el valor default)
	 */	
	private void initParamIntervalo(FwkCatContent config){
		Integer valueInt = stringToInt(config.getValue());
		// Zero is rejected as well as negatives, since a zero interval is not a valid periodic
		// timer.
		if (null!=valueInt && valueInt>0){
			intervalInSeconds = valueInt;
		}
	}

	/*
	 * Metodo que lee de la base de datos los parametros configurables
	 * para el funcionamiento del TIMER
	 */	
	private void getParameters(){
		List<FwkCatContent> configs = svcFramework.findAllBySystemPropStartsWith(timerAppId, timerPropAdminId, getTimerParamPrefix());
		
		for (FwkCatContent config:configs){	
			if (config.getKeyValue().equalsIgnoreCase(getTimerParamName("Enabled"))){ 
				timerEnabled=TRUE.equalsIgnoreCase(config.getValue());
			}else if (config.getKeyValue().equalsIgnoreCase(getTimerParamName("Control"))){ 
				timerFwkCatContent=config;
			}else if (config.getKeyValue().equalsIgnoreCase(getTimerParamName("TipoDiaEspecifico"))){ 
				initParamTipoDiaEspecifico(config); 
			}else if (config.getKeyValue().equalsIgnoreCase(getTimerParamName("DiaEspecifico"))){ 
				checkDay=TRUE.equalsIgnoreCase(config.getValue());
			}else if (config.getKeyValue().equalsIgnoreCase(getTimerParamName("Dia"))){ 
				initParamDiaEspecifico(config); 
			}else if (config.getKeyValue().equalsIgnoreCase(getTimerParamName("Hora"))){ 
				initParamHoraEspecifico(config); 
			}else if (config.getKeyValue().equalsIgnoreCase(getTimerParamName("Minuto"))){ 
				initParamMinutoEspecifico(config); 
			}else if (config.getKeyValue().equalsIgnoreCase(getTimerParamName("Segundo"))){ 
				initParamSegundoEspecifico(config);
			}else if (config.getKeyValue().equalsIgnoreCase(getTimerParamName("Intervalo"))){ 
				initParamIntervalo(config);
			}
		}		
	}
	
	public void startUpBaseTimer() {
		getParameters();
		// Cancels every timer of this bean before creating one, so repeated start-ups never stack
		// up timers.
		shutDownTimer();
		// Without a "Control" row the timer is not scheduled at all.
		if (null!=timerFwkCatContent){
			Calendar initExpiration = Calendar.getInstance();
			initExpiration.set(Calendar.HOUR_OF_DAY, startHour);
			initExpiration.set(Calendar.MINUTE, startMinutes);
			initExpiration.set(Calendar.SECOND, startSecond);		
			Date ahora = new Date();
			if (horaEspecifica && initExpiration.getTime().before(ahora)){
				// Si la hora específica ya pasó se programa para mañana
				initExpiration.add(Calendar.DAY_OF_YEAR, 1);
			}	
			// Example: 300 seconds gives 300000 ms. The multiply is done as long, so it does not
			// overflow int.
			long intervalDuration = intervalInSeconds * 1000L;
			LOGGER.info(TIMER_STARTED, timerName, initExpiration.getTime(), intervalDuration/1000, timerServiceName );
			timerService.createTimer(initExpiration.getTime(), intervalDuration, null);		
			// Marks the Control row as "started"; TimerController only reacts to "start" and
			// "stop", so this keeps it from restarting the timer.
			timerFwkCatContent.setValue("started");
			svcFramework.persistCatContent(timerFwkCatContent);
		}
	}
	
	@PreDestroy
	public void terminateTimer(){
		getParameters();
		if (null!=timerFwkCatContent){
			timerFwkCatContent.setValue(STOPPED);
			svcFramework.persistCatContent(timerFwkCatContent);
		}
	}
	
	/**
	 * Marks the Control row as "stopped" once per cancelled timer and does nothing when no timers
	 * exist.
	 */
	public void shutDownTimer(){
		Collection<Timer> timers = timerService.getTimers();
		if(timers != null) {
			LOGGER.info(TIMER_SHUTDOWN, timerName, timers, timerServiceName);
			for(Timer timer: timers) {
				getParameters();
				if (null!=timerFwkCatContent){
					timerFwkCatContent.setValue(STOPPED);
					svcFramework.persistCatContent(timerFwkCatContent);
				}
				timer.cancel();
				LOGGER.info(TIMER_STOPPED, timerName, timer, timerServiceName);
			}
		}
	}

	@Override
	public void startStopTimer(boolean startIt){
		if (startIt){
			startUpTimer();
		}else{
			shutDownTimer();
		}	
	}
	
	/**
	 * Called on each timeout. It reloads parameters so config changes apply without a restart.
	 */
	public boolean mustExecute(){
		getParameters();
		Calendar currTime = Calendar.getInstance();
		// Caps the day at the last day of this month, for example 31 becomes 30 in April, so
		// month-end schedules still fire.
		if (startDay>Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH)){
			startDay=Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
		}
		if (getForceStop()) {
			// ForceShut takes priority over Enabled: it cancels the timers, and this run returns
			// false.
			shutDownTimer();	
		}else{ 
			if (timerEnabled){
				if (!checkDay){
					return true;
				} else if (currTime.get(startDayType)==startDay) {
					LOGGER.info(TIMER_MUST_EXECUTE, timerName);
					return true;
				}			
			}else{
				LOGGER.info(TIMER_MUST_NOT_EXECUTE, timerName);
			}
		}	
		return false;
	}


	/**
	 * If either name is not found, the earlier app or admin id is kept, which by default is the
	 * base constant.
	 */
	public void obtenAplicacionAdmin(String appName, String adminName) {
		FwkCatApps currentApp = svcFramework.getApplicationIdByName(appName);
		if (null!=currentApp){
			this.timerAppId = currentApp.getId();
			FwkCatAdmin propAdmin = svcFramework.getApplicationAdminIdByName(currentApp, adminName);
			if (null!=propAdmin){
				this.timerPropAdminId = propAdmin.getId();
			}
		}
	}
	
}
