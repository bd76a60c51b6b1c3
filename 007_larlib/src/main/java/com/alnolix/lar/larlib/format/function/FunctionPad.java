package com.alnolix.lar.larlib.format.function;

import com.alnolix.lar.larlib.format.FormatDirection;
import com.alnolix.lar.larlib.format.FormatFunction;
import com.alnolix.lar.larlib.format.body.BodyData;

import java.nio.ByteBuffer;

/**
 * Preenche os campos com um caractere até completar o tamanho máximo permitido
 */
public class FunctionPad implements FormatFunction {

    //Caractere a ser inserido, por padrão o caractere nulo
    private char pad = '\u0000';
    //Em qual lado será preenchido
    private SideFunction side = SideFunction.PREFIX;

    /**
     * Pad nos lados de uma string. Pode ser usado para colocar zeros a esquerda por exemplo
     * @param data conteúdo de dados
     * @return A quantidade de bytes preenchidos
     */
    public int exec(BodyData data) {
        int n = data.remaining();
        byte[] fill = new byte[n];
        for (int i = 0; i < n; i++) {
            fill[i] = (byte) pad;
        }
        if(this.side == SideFunction.SUFFIX) data.putBytes(fill);
        //considerar prefix (e padrão) se o lado for infix. Pois com pad infix o lado preenchido ainda serão nos extremos.
        else {
            ByteBuffer aux = ByteBuffer.allocate(data.capacity());
            aux.put(fill);
            aux.put(data.returnBytes());
            data.overrideBytes(aux.array());
        }
        return n;
    }

    @Override
    public int exec(ByteBuffer buffer, FormatDirection direction, BodyData data) {
        return exec(data);
    }

    /**
     * A qual lado a função será aplicada. Padrão {@link SideFunction#PREFIX}
     * @param sideFunction lado que pode ou não ser aplicada o pad
     * @return essa mesma função
     */
    @Override
    public FormatFunction side(SideFunction sideFunction) {
        this.side = sideFunction;
        return this;
    }

    /**
     * Faz um pad clone
     * @return cópia da função
     */
    @Override
    public FormatFunction clone() {
        try {
            return (FormatFunction) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Caractere de preenchimento
     * @param pad caractere
     * @return função para tratar o formato de string
     */
    public FunctionPad with(char pad) {
        this.pad = pad;
        return this;
    }

    /**
     * Caractere de preenchimento. O formato de string deve ser preparado para receber esse caractere pois nao será limpo posteriormente. Por padrão
     * o preenchimento é sempre à esquerda do corpo se não for configurado.
     * @param pad caractere
     * @return função para tratar o formato de string
     */
    public static FunctionPad pad(char pad) {
        return new FunctionPad().with(pad);
    }

    /**
     * Caractere de preenchimento. O formato de string deve ser preparado para receber esse caractere pois nao será limpo posteriormente. Por padrão
     * o preenchimento é sempre à esquerda do corpo se não for configurado.
     * @param pad id do caractere
     * @return função para tratar o formato de string
     */
    public static FunctionPad pad(int pad) {
        return new FunctionPad().with((char) pad);
    }
}
