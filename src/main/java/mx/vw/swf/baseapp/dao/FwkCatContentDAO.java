package mx.vw.swf.baseapp.dao;

import java.util.List;

import javax.ejb.Local;
import javax.ejb.LocalBean;
import javax.ejb.Singleton;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import mx.vw.fwk.core.model.FwkCatContent;
import mx.vw.swf.baseapp.intf.DataRepository;

/**
 * Queries and saves the config rows (FwkCatContent) of an application's property admin.
 */
@Singleton
@LocalBean
@Local(DataRepository.class)
public class FwkCatContentDAO implements DataRepository {

	/**
	 * The container injects this persistence context, so each call uses the entity manager of the
	 * current transaction.
	 */
	@PersistenceContext
	EntityManager em;

	/**
	 * The rows whose key matches pattern with SQL LIKE, where "%" is any run of characters.
	 */
	public List<FwkCatContent> findAllBySystemPropMatches(Long appId, Long adminId, String pattern) {
		// The pattern is bound as a parameter, so "_" also matches any single character and no
		// escape applies; no match gives an empty list.
		return em.createQuery("SELECT c FROM FwkCatContent c WHERE c.app.id = :appId"
				+ " AND c.admin.id = :adminId AND c.keyValue LIKE :pattern", FwkCatContent.class)
				.setParameter("appId", appId).setParameter("adminId", adminId)
				.setParameter("pattern", pattern).getResultList();
	}

	public FwkCatContent persist(FwkCatContent content) {
		// merge returns the managed copy and leaves the argument detached, so later changes must
		// go to the returned object.
		return em.merge(content);
	}
}
