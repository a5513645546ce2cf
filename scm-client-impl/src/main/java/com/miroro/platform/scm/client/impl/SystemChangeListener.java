/*
 * Package-private sub-interface of ChangeListener with no members of its own;
 * SCMClientConfigBean's cloud mapping listener implements it.
 */
package com.miroro.platform.scm.client.impl;

import com.miroro.platform.scm.client.listener.ChangeListener;

interface SystemChangeListener extends ChangeListener {

}
