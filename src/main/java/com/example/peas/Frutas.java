package com.example.peas;

/**
 * One row of the pump list: the pump's id, its name (the label shown in the spinner and sent as
 * the chosen pump) and its PEAS code.
 */
public class Frutas {
    private int id;
    private String name;
    private String codigo;

    public Frutas(int id, String name, String codigo) {
        this.id = id;
        this.name = name;
        this.codigo = codigo;
    }

    public String getName() {
        return name;
    }
}
