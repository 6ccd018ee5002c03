package com.calrozo.sellebex24base.eventListeners;

/**
 * Validation hook for text input; returning false rejects the given string.
 */
public interface OnInputProvidedListener {
    /**
     * Call this method when some string input is ready. The flag, which tells, whether the
     * input is valid or not.
     *
     * @return true - input is valid, false - invalid input
     */
    boolean onInputIsReadyToValidate(String input);
}
