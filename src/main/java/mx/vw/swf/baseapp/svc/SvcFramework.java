/*
 * Serves the application's config rows through FwkCatContentDAO and runs its own JPA queries on
 * the application and admin catalog and on the pending-mail queue. Name lookups cut their result
 * list down to its first row, or null, through first. The mail queue is read unsent in id order
 * and written back by merge.
 */
package mx.vw.swf.baseapp.svc;

import java.util.List;

import javax.ejb.Singleton;
import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import mx.vw.fwk.core.db.FwkCorreoPend;
import mx.vw.fwk.core.model.FwkCatAdmin;
import mx.vw.fwk.core.model.FwkCatApps;
import mx.vw.fwk.core.model.FwkCatContent;
import mx.vw.swf.baseapp.dao.FwkCatContentDAO;

/**
 * Framework services of the application: its config rows, its application and admin catalog and
 * its pending mail queue.
 */
@Singleton
public class SvcFramework {

	@Inject
	FwkCatContentDAO fwkCatContentDAO;
	@PersistenceContext
	EntityManager em;

	public List<FwkCatContent> findAllBySystemPropStartsWith(Long appId, Long adminId, String prefix) {
		// Appends the LIKE wildcard, so the prefix "timer.EnvioPendiente." becomes
		// "timer.EnvioPendiente.%" and matches every key of that timer; a "_" or "%" inside the
		// prefix also acts as a wildcard.
		return fwkCatContentDAO.findAllBySystemPropMatches(appId, adminId, prefix.concat("%"));
	}

	public List<FwkCatContent> findAllBySystemPropMatches(Long appId, Long adminId, String pattern) {
		return fwkCatContentDAO.findAllBySystemPropMatches(appId, adminId, pattern);
	}

	public FwkCatContent persistCatContent(FwkCatContent content) {
		return fwkCatContentDAO.persist(content);
	}

	/** The application of that name, or null. */
	public FwkCatApps getApplicationIdByName(String name) {
		return first(em.createQuery("SELECT a FROM FwkCatApps a WHERE a.name = :name", FwkCatApps.class)
				.setParameter("name", name).getResultList());
	}

	/** The property admin of that name in app, or null. */
	public FwkCatAdmin getApplicationAdminIdByName(FwkCatApps app, String name) {
		return first(em.createQuery("SELECT a FROM FwkCatAdmin a WHERE a.app = :app AND a.name = :name",
				FwkCatAdmin.class).setParameter("app", app).setParameter("name", name).getResultList());
	}

	public List<FwkCorreoPend> findAllMailNotSent() {
		return em.createQuery("SELECT c FROM FwkCorreoPend c WHERE c.lEnviado = false ORDER BY c.id",
				FwkCorreoPend.class).getResultList();
	}

	public FwkCorreoPend persistCorreoPend(FwkCorreoPend correo) {
		// merge returns the managed copy, while the argument itself stays detached.
		return em.merge(correo);
	}

	private static <T> T first(List<T> rows) {
		return rows.isEmpty() ? null : rows.get(0);
	}
}
