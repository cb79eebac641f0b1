/*
 * Holds integer identifiers used as view tags; the static initializer sets them once when the
 * class loads.
 */
package androidx.fragment;

public final class R$id {
    /**
     * These fields are not final, so other code can reassign them after initialization.
     */
    public static int fragment_container_view_tag;
    public static int special_effects_controller_view_tag;
    public static int visible_removing_fragment_view_tag;
    
    static {
        fragment_container_view_tag = 2131362333;
        special_effects_controller_view_tag = 2131362973;
        visible_removing_fragment_view_tag = 2131363252;
    }
}
