/*
 * Sends mail rows that are still marked unsent, on a container interval timer configured through
 * catalog rows prefixed timer.EnvioPendiente. At startup the bean names itself and resolves its
 * application and admin ids. It then lets BaseTIMER cancel old timers and schedule a new one, and
 * registers its container proxy with TimerController so that control rows can start or stop it.
 * Each timeout re-checks the Enabled, day and ForceShut settings through mustExecute before
 * sending, while manualExecute sends straight away.
 */
package mx.vw.swf.baseapp.timer;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.SessionContext;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.Timeout;
import javax.inject.Inject;

import mx.vw.fwk.core.SWFMailSender;
import mx.vw.fwk.core.db.FwkCorreoPend;
import mx.vw.fwk.core.model.FwkCatContent;
import mx.vw.swf.baseapp.BaseConstants;
import mx.vw.swf.baseapp.intf.DataRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clase que realiza el envio de correo pendiente en SWF
 */
@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
@DependsOn({
    "SvcFramework", "FwkCatContentDAO", "TimerController"
})
@Startup
public class CorreoPendienteTIMER extends BaseTIMER implements Serializable {

    private static final long serialVersionUID = -8460447482588227556L;
    private static final Logger LOGGER = LoggerFactory
            .getLogger(CorreoPendienteTIMER.class);
    // Parametros para iniciar y correr el timer
    private static final String TIMER_NAME = "EnvioPendiente";
    private static final String TIMER_SERVICE_NAME = "TIMER-ENVIO-CORREO-PEND";

    @Inject
    SWFMailSender mailSender;
    @Inject
    DataRepository dataRep;
    @Resource
    SessionContext sessionContext;

    private String rutaSistema = "";
    private String contextoBase = "";

	@Override
	@PostConstruct
	public void startUpTimer(){
		// Setear nombre del timer y nombre de timer servicios
		// para ser usados por el BaseTimer 
		timerName = TIMER_NAME;  
		timerServiceName = TIMER_SERVICE_NAME;
		//BUSCA APPLICACION CORRECTA PARA LEER PARAMETROS DE ENTRADA
		obtenAplicacionAdmin("BASE_APP", "PropiedadesSWF");
		// Must follow the lookup above, which keeps the BaseConstants ids when the application or
		// admin name is not found; it reads timer.EnvioPendiente.* rows under those ids, cancels
		// this bean's timers and schedules a new one only when a Control row exists.
		startUpBaseTimer();
		// Agregar este timer a la lista de timers
		// (su referencia del contenedor, para que TimerController lo controle con su TimerService)
		timerController.addTimerObj(timerName, sessionContext.getBusinessObject(CorreoPendienteTIMER.class));
		// Runs last and reads rutas.* under the same ids, so both path parts stay empty until
		// startup finishes.
		getParamsRutas();
	}
	
	@Override
	@Timeout
	public void execute(){
		LOGGER.info(TIMER_EXECUTING, timerName);
		// mustExecute reloads the settings on each tick and may cancel the timer when ForceShut is
		// true, in which case nothing is sent.
		if (mustExecute()){
			executeSendCorreoPendiente();
		}		
	}	
	
	private void getParamsRutas(){
		List<FwkCatContent> configRutas = svcFramework
				.findAllBySystemPropStartsWith(timerAppId, timerPropAdminId, "rutas.");
		// Keys match case-insensitively; a repeated key keeps the last row, and a missing key
		// leaves the empty default.
		for (FwkCatContent config : configRutas) {
			if ("rutas.Sistema".equalsIgnoreCase(config.getKeyValue())) {
				this.rutaSistema = config.getValue();
			} else if ("rutas.contextoBase".equalsIgnoreCase(config.getKeyValue())) {
				this.contextoBase = config.getValue();
			}
		}
	}
	
	/**
	 * Ejecuta envio de correo pendiente
	 */
	private void executeSendCorreoPendiente() {

		List<FwkCorreoPend> lstCorreosPend = svcFramework.findAllMailNotSent();
		boolean envioExitoso = false;

		if (!lstCorreosPend.isEmpty()) {
			LOGGER.info("Timer {}  with {}  elements to send.", timerName, lstCorreosPend.size());
			// The sender uses the base application constants, not the ids resolved at startup.
			mailSender.setAppAdminLang(BaseConstants.BASE_APPID, BaseConstants.BASE_PARAMS_ID_ADMIN,
					BaseConstants.LANG_CODE, BaseConstants.COUNTRY_CODE);
			for (FwkCorreoPend correo : lstCorreosPend) {
				// Intenta enviar el correo pendiente
				envioExitoso = mailSender.sendSMTP(correo.getBMensaje());
				// A failed send leaves the row unsent, so a later tick picks it up again.
				if (envioExitoso) {
					correo.setLEnviado(true);
					correo.setTsEnviado(new Timestamp(new Date().getTime()));
					svcFramework.persistCorreoPend(correo);
					LOGGER.info("Correo Pendiente id: {}  enviado sin error desde el servicio {}", correo.getId(),
							timerServiceName);
				}
			}
		} else {
			LOGGER.info("Timer {}  without elements to send.", timerName);
		}
	}

	public String getRutaSistemaCompleta(){
		// Joins the two values with no separator; for example "/app" and "/base" give "/app/base".
		return (rutaSistema+contextoBase);
	}	
	
	@Override
	public void manualExecute(){
		LOGGER.info(TIMER_EXECUTING_MANUAL, timerName);
		// Skips mustExecute, so mail is sent even while the timer is disabled, off its day or
		// force-stopped.
		this.executeSendCorreoPendiente();
	}
	
}
