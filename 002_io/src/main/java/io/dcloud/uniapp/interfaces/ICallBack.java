package io.dcloud.uniapp.interfaces;

/**
 * Generic callback: a type or index code and an argument; the result is up to the caller.
 */
public interface ICallBack {
    Object onCallBack(int type, Object args);
}
