package com.baidu.lifenote.ui.widget;

class LayoutAnimationEndListener extends com.a.a.c {
    final CustomRelativeLayout owner;
    final boolean target;

    LayoutAnimationEndListener(CustomRelativeLayout layout, boolean target) {
        super();
        owner = layout;
        this.target = target;
    }

    @Override
    public void c(com.a.a.a animation) {
        super.c(animation);
        // Commits the target open state and clears isAnimating after the superclass call.
        owner.isOpen = this.target;
        owner.isAnimating = false;
    }
}
