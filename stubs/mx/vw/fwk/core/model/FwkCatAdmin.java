package mx.vw.fwk.core.model;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * Stand-in for the framework's property-admin entity: a named group of config rows of one
 * application.
 */
@Entity
public class FwkCatAdmin implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    private Long id;
    private String name;
    @ManyToOne
    private FwkCatApps app;

    public Long getId() {
        return id;
    }
}
