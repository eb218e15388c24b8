/*
 * Contract for objects that expose a single Close operation.
 */
package com.gallarel.script;

public interface IClosable {
    void Close();
}
