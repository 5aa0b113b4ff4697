/*
 * Plain mutable bean for a printed ticket: the window id, the ticket code, the date as text and
 * whether it was synced, with no checks on the values set.
 */
package it.brirorel.ticketdispenser.util.bean;

/**
 * Bean del biglietto stampato per uno sportello.
 */
public class Ticket {

    private String idSportello;
    private String codice;
    private String data;
    /**
     * False until setSync(true) is called.
     */
    private boolean sync;

    public String getIdSportello() {
        return idSportello;
    }

    public void setIdSportello(String idSportello) {
        this.idSportello = idSportello;
    }

    public String getCodice() {
        return codice;
    }

    public void setCodice(String codice) {
        this.codice = codice;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public boolean isSync() {
        return sync;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }
}
