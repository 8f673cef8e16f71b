package eu.albetec.viewsensor;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Pulling the list down past the slide distance while it shows its top calls onRefresh;
 * refreshComplete ends the refresh.
 */
public class MyPullToRefresh extends SwipeRefreshLayout {

    public interface OnRefreshListener extends SwipeRefreshLayout.OnRefreshListener {
    }

    private ListView listView;

    public MyPullToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public void setSlide(float slide) {
        setDistanceToTriggerSync((int) slide);
    }

    public void refreshComplete() {
        setRefreshing(false);
    }

    @Override
    public boolean canChildScrollUp() {
        return listView.canScrollVertically(-1);
    }
}
