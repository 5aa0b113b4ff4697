/*
 * Plain mutable bean for an agency's window: id, name, info text and letter, all strings with a
 * getter and a setter each, null until set and never checked.
 */
package it.brirorel.ticketdispenser.util.bean;

/**
 * Bean dello sportello dell'agenzia.
 */
public class Window {

    private String id;
    private String nome;
    private String info;
    private String lettera;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getLettera() {
        return lettera;
    }

    public void setLettera(String lettera) {
        this.lettera = lettera;
    }
}
