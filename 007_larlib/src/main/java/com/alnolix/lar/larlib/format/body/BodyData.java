package com.alnolix.lar.larlib.format.body;

import com.alnolix.lar.larlib.BytesUtil;

import java.nio.ByteBuffer;

/**
 * Classe base para representação do texto de forma bruta ( bytes de uma string )
 */
public class BodyData implements Cloneable {

    private ByteBuffer data;

    /**
     * Cria um formato vazio com tamanho
     * 
     * @param capacity capacidade de armazenamento do buffer
     */
    public BodyData(int capacity) {
        // The capacity is fixed here. Any write past it throws BufferOverflowException, and a
        // negative capacity throws IllegalArgumentException.
        data = ByteBuffer.allocate(capacity);
    }

    /**
     * Cria um formato vazio com tamanho 0
     */
    public BodyData() {
        // A capacity of 0 means any putBytes with a non-empty array overflows.
        this(0);
    }

    /**
     * Recuperar os dados do buffer para o array de bytes informado.
     * O tamanho do array não pode ser maior que o número de bytes remanescentes do buffer. É recomendado usar o método {@link #returnBytes()} para obter
     * um array seguro.
     *
     * @param bytes Array de bytes para o qual copiar o conteúdo do buffer. A capacidade do array deve ser igual ao número de bytes remanescentes do
     *              buffer
     */
    public void getBytes(byte[] bytes) {
        // Throws BufferUnderflowException if the array is longer than the bytes left before the
        // limit. On success, the position advances by the array length.
        data.get(bytes);
    }

    /**
     * Grava uma sequencia de bytes no buffer atual
     *
     * @param bytes sequencia de bytes para gravar
     */
    public void putBytes(byte[] bytes) {
        data.put(bytes);
    }

    /**
     * Sobrescreve os bytes do buffer com bytes do array informado.
     * O tamanho do array não precisa ser o mesmo da capacidade do buffer atual
     *
     * @param array Array de bytes cujo conteúdo será gravado no início do buffer atual
     */
    public void overrideBytes(byte[] array) {
        // The position and limit are reset so that writing starts at index 0 and can use the full
        // capacity, even after returnBytes lowered the limit. Bytes past array.length keep their
        // old content.
        this.data.position(0);
        this.data.limit(data.capacity());
        this.data.put(array);
    }

    /**
     * Retorna os bytes acumulados no buffer até o momento. Diferente do {@link #getBytes(byte[])}, não é obrigatório que o array esteja no mesmo tamanho
     * da capacidade do buffer
     * 
     * @return bytes acumulados no buffer
     */
    public byte[] returnBytes() {
        // flip sets the limit to the bytes written so far and rewinds. For example, with capacity
        // 10 and 4 bytes written, this returns 4 bytes. A repeated call returns the same 4 bytes
        // again.
        data.flip();
        byte[] ret = new byte[data.limit()];
        getBytes(ret);
        return ret;
    }

    /**
     * Retorna o número de elementos restantes no buffer após a posição atual.
     * 
     * @return número de elementos restantes no buffer
     */
    public int remaining() {
        // This counts up to the capacity, not the limit, so it still reports free space after
        // returnBytes lowered the limit.
        return data.capacity() - data.position();
    }

    /**
     * Tamanho do buffer
     *
     * @return limite de bytes do buffer
     */
    public int capacity() {
        return data.capacity();
    }

    /**
     * Tamanho máximo que está buffer pode ocupar
     *
     * @return limite máximo que os dados queformarão
     */
    public int output() {
        return data.capacity();
    }

    /**
     * Posição atual do ponteiro sobre o buffer
     *
     * @return posição no buffer
     */
    public int position() {
        return data.position();
    }

    /**
     * Altera a posição atual no buffer
     *
     * @param pos nova posição do buffer
     */
    public void position(int pos) {
        data.position(pos);
    }

    /**
     * Devolve os bytes do buffer como string.
     *
     * @return string
     */
    @Override
    public String toString() {
        // Decodes the whole backing array, ignoring the position, so unwritten zero bytes are
        // included.
        return BytesUtil.fromBytes(data.array());
    }

    @Override
    public BodyData clone() {
        BodyData clone = null;
        try {
            clone = (BodyData) super.clone();
            //Quando clonado internamente o data também não é clonado, e por isso não preserva a posição. Então precisa ser recriado nesse caso no clone
            clone.data = ByteBuffer.allocate(this.data.capacity());
            // The put fills the copy to capacity and leaves its position at the end, so the
            // original position and limit are restored afterwards.
            clone.data.put(this.data.array());
            clone.data.position(this.data.position());
            clone.data.limit(this.data.limit());
        } catch (CloneNotSupportedException e) {
            // This is not reached while the class implements Cloneable. If it were reached, clone
            // would return null.
            e.printStackTrace();
        }
        return clone;
    }
}
