/*
 * Declares an empty abstract base for Android services, with no members.
 */
package jp.selmelor.base.service;

import android.app.Service;

public abstract class BaseService extends Service {

}
