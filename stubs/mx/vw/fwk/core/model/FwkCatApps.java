package mx.vw.fwk.core.model;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * Stand-in for the framework's application catalog entity: one application, found by its name.
 */
@Entity
public class FwkCatApps implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    private Long id;
    private String name;

    public Long getId() {
        return id;
    }
}
