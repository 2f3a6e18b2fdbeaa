/*
 * Callback that receives the id of the popup menu option clicked.
 */
package com.brarilia.common.menus;

public interface IPopupMenuDelegate {
    void onPopupMenuOptionClick(int menuOptionId);
}
