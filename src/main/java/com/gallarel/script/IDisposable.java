/*
 * Single Dispose operation; BizScript implements it to release its script object.
 */
package com.gallarel.script;

public interface IDisposable {
    void Dispose();
}
