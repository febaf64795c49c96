package com.zalrolin.nix.activity;

/**
 * Interface para controle de orientação da tela
 */

public interface Nix_ScreenOrientationControlled {

    /**
     * Travar orientação da tela
     */
    void screenOrientationLock();

    /**
     * Pergunta se pode destravar orientação da tela
     * @return boolean
     */
    boolean screenOrientationCanUnlock();

    /**
     * Destravar orientação da tela
     */
    void screenOrientationUnlock();
}
