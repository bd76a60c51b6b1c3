package com.alnolix.lar.larlib.format.body;

import com.alnolix.lar.larlib.BytesUtil;

/**
 * Contêiner genérico de dados no corpo de uma instrução
 */
public class DataString extends BodyData {

    /**
     * Cria um formato com tamanho e com texto embutido
     * @param value texto para dentro do buffer
     */
    public DataString(String value) {
        // The capacity is the character count, so the value fits only when toBytes yields no more
        // bytes than there are characters. A null value throws at length().
        this(value.length());
        putString(value);
    }

    /**
     * Cria um formato com tamanho e com texto embutido
     * @param value texto para dentro do buffer
     * @param capacity tamanho do buffer
     */
    public DataString(int capacity, String value) {
        // A value longer than the capacity throws BufferOverflowException.
        this(capacity);
        putString(value);
    }

    /**
     * Cria um formato vazio com tamanho informado
     * @param capacity tamanho do buffer
     */
    public DataString(int capacity) {
        super(capacity);
    }


    /**
     * Recupera o conteúdo como string
     * @return conteúdo do buffer
     */
    public String getString() {
        // Only the bytes written so far are decoded, unlike toString, which decodes the whole
        // buffer.
        return BytesUtil.fromBytes(returnBytes());
    }


    /**
     * Escreve o texto no buffer atual
     * @param value texto para ser inserido no buffer
     * @return esse buffer
     */
    public DataString putString(String value) {
        // Writes at the current position, so successive calls append.
        this.putBytes(BytesUtil.toBytes(value));
        return this;
    }

}
