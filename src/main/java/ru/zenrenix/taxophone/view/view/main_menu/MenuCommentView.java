package ru.zenrenix.taxophone.view.view.main_menu;

/**
 * The order comment's view; it joins with the order form. Its work modes are shared by the order
 * form's views: a draft order, or a created one being edited.
 */
public class MenuCommentView {

    public enum WorkMode { UNCREATED_ORDER, CREATED_ORDER }
}
