package mx.vw.fwk.core.db;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;

/**
 * Stand-in for the framework's pending mail entity: the whole mail as raw RFC 822 bytes, whether
 * it was sent and when.
 */
@Entity
public class FwkCorreoPend implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @Lob
    private byte[] bMensaje;
    private boolean lEnviado;
    private Timestamp tsEnviado;

    public Long getId() {
        return id;
    }

    public byte[] getBMensaje() {
        return bMensaje;
    }

    public void setLEnviado(boolean lEnviado) {
        this.lEnviado = lEnviado;
    }

    public void setTsEnviado(Timestamp tsEnviado) {
        this.tsEnviado = tsEnviado;
    }
}
