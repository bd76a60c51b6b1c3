package com.alnolix.lar.larlib.secure;

import com.alnolix.lar.larlib.BytesUtil;

/**
 * Classe utilitária para esconder informações sensíveis de uma string
 */
public abstract class SecureMode {

    /**
     * Every method returns its argument unchanged, which is the same array or string reference.
     */
    public static SecureMode NOTHING = new SecureMode() {
        @Override
        public byte[] encrypt(byte[] data) {
            //Implementado protect, não precisa
            return data;
        }

        @Override
        public byte[] protect(byte[] data) {
            return data;
        }

        @Override
        public String protect(String data, boolean isOutput) {
            return data;
        }
    };

    /**
     * Returns the protected form of data. protect(byte[]) and protect(String, boolean) both go
     * through this method.
     */
    public abstract byte[] encrypt(byte[] data);

    /**
     * Protege os bytes recebidos encriptando-os.
     *
     * @param data bytes para serem protegidos
     * @return bytes protegidos
     */
    public byte[] protect(byte[] data) {
        return this.encrypt(data);
    }

    /**
     * Encripta a tail de uma string com base nos dados recebidos. A tail nesse caso são os últimos 16 caracteres. Se a string for menor do que
     * o tamanho mínimo (16 para input e 13 para output) ou, no caso de output, não for numérica, ela é devolvida sem proteção.
     *
     * @param data tail da string para ser protegida
     * @param isOutput se o texto é de saida, sim no caso de PAN em BCD e false para input em hex
     * @return tail da string protegida
     */
    public String protect(String data, boolean isOutput) {
        //Tamanho mínimo do PCI
        if(isOutput) {
            //Não proteger o PCI pois não alcançou o tamanho mínimo pro PAN
            if(data.length() < 13) return data;
            //Certificar que essa string é BCD rápido
            for (byte character : data.getBytes()) {
                // Output text may contain only digits and spaces. Any other byte, compared using
                // the platform default charset, makes it leave unprotected.
                if ((character < '0' || character > '9') && character != ' ') {
                    return data;
                }
            }
        }
        else if(data.length() < 16) return data;

        //Obter no máximo os últimos 16 dígitos da estrutura
        int diff = data.length() < 16 ? 0 : data.length() - 16;
        //Devem ser uma string Hex com o último dígito localizado naturalmente sem necessidade de preenchimento ou com F a esquerda
        String processed = data.substring(diff);

        //Padronizar a string para o processamento
        if(isOutput) {
            //primeiro todos os espaços são transformados em E
            processed = processed.replace(' ', 'E');
            //String deve ser para hex decimal sendo assim deve ser preenchida à direita com F até 16 dígitos se output
            processed = String.format("%-16s", processed).replace(' ', 'F');
        }

        //String em bytes para ser protegido
        byte[] plain = BytesUtil.hexString2Bytes(processed);
        //Encriptar bytes a partir de String processada
        byte[] encrypted = this.encrypt(plain);
        //Processar novamente os bytes encriptados
        encrypted = BytesUtil.bytes2HexString(encrypted).getBytes();

        //Devolver a string original trocando a parte final do PCI encriptada
        processed = BytesUtil.fromBytes(encrypted);
        // Example for output: the digits 1234567890123 are padded to 16 hex characters, giving
        // bytes 12 34 56 78 90 12 3F FF, and the middle three bytes get masked. Output keeps the
        // hex form, including the F padding.
        if(!isOutput) {
            //substituir as letras E por espaços, isso pode causar problemas se por acidente o usuário colocar um E que não fizesse parte do PAN
            processed = processed.replace('E', ' ');
            // Every F is removed, whether it came from the masked bytes or from the input itself.
            processed = processed.replace("F", "");
        }

        //Adicionar os caracteres removidos no início mesmo se não tenham sido removidos nada
        processed = data.substring(0, diff) + processed;
        // Characters before the last 16 are put back unchanged. A 19-character input keeps its
        // first 3 characters as they were.
        return processed;
    }

    /**
     * Tipo de encriptação padrão, que esconde os valores do meio, mantendo os bytes iniciais e os 2 últimos
     *
     * @return uma instância de secure
     */
    public static SecureMode build() {
        // Each call returns a new MaskSecure.
        return new MaskSecure();
    }

}
