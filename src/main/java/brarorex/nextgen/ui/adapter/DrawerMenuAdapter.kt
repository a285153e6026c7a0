/*
 * Feeds a navigation drawer list from a mutable list of menu entries, each holding an id, title,
 * icon resource and enabled flag. getView inflates a row once and keeps its icon and title views
 * in the row's tag, so recycled rows are rebound without new lookups. updateItem replaces one
 * entry and asks the list to redraw, and the companion builds the default entries from the given
 * context's string resources.
 */
package brarorex.nextgen.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import brarorex.nextgen.R

class DrawerMenuAdapter(
    private val context: Context,
    private val menuItems: MutableList<DrawerMenuItem>
) : BaseAdapter() {
    
    /**
     * isEnabled defaults to true, and every default entry relies on that default.
     */
    data class DrawerMenuItem(
        val id: Int,
        val title: String,
        val iconResId: Int,
        val isEnabled: Boolean = true
    )
    
    override fun getCount(): Int = menuItems.size
    
    override fun getItem(position: Int): Any = menuItems[position]
    
    /**
     * Row ids are plain positions, so they shift when entries move; the menu id held in
     * DrawerMenuItem is not used here.
     */
    override fun getItemId(position: Int): Long = position.toLong()
    
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val viewHolder: ViewHolder
        val view: View
        
        if (convertView == null) {
            // attachToRoot is false because the list attaches the row itself; parent only supplies
            // the layout params.
            view = LayoutInflater.from(context).inflate(R.layout.item_navigation_drawer, parent, false)
            viewHolder = ViewHolder(
                icon = view.findViewById(R.id.drawer_item_icon),
                title = view.findViewById(R.id.drawer_item_title)
            )
            view.tag = viewHolder
        } else {
            view = convertView
            // Every row this adapter hands out was created above with a ViewHolder tag, which
            // makes this cast hold; a view from elsewhere would fail it.
            viewHolder = view.tag as ViewHolder
        }
        
        val item = menuItems[position]
        
        viewHolder.icon.apply {
            setImageResource(item.iconResId)
            isEnabled = item.isEnabled
            // Disabled entries are dimmed on both icon and title: isEnabled false gives alpha
            // 0.5f, true gives 1.0f.
            alpha = if (item.isEnabled) 1.0f else 0.5f
        }
        
        viewHolder.title.apply {
            text = item.title
            isEnabled = item.isEnabled
            alpha = if (item.isEnabled) 1.0f else 0.5f
        }
        
        return view
    }
    
    fun updateItem(position: Int, newItem: DrawerMenuItem) {
        // Positions outside the list, such as -1 or size, are ignored without an error and no
        // redraw is requested.
        if (position in 0 until menuItems.size) {
            menuItems[position] = newItem
            notifyDataSetChanged()
        }
    }
    
    private class ViewHolder(
        val icon: ImageView,
        val title: TextView
    )
    
    companion object {
        /**
         * Builds a new mutable list on each call, so adapters can replace entries without sharing
         * state. Order here is drawer order, and the one-click trade entry uses a locked title
         * with a lock icon.
         */
        fun createDefaultMenuItems(context: Context): MutableList<DrawerMenuItem> {
            return listOf(
                DrawerMenuItem(
                    id = R.id.menu_manage_accounts,
                    title = context.getString(R.string.menu_manage_accounts),
                    iconResId = R.drawable.ic_accounts
                ),
                DrawerMenuItem(
                    id = R.id.menu_one_click_trade,
                    title = context.getString(R.string.menu_one_click_trade_locked),
                    iconResId = R.drawable.ic_lock
                ),
                DrawerMenuItem(
                    id = R.id.menu_open_demo,
                    title = context.getString(R.string.menu_open_demo),
                    iconResId = R.drawable.ic_demo
                ),
                DrawerMenuItem(
                    id = R.id.menu_change_password,
                    title = context.getString(R.string.menu_change_password),
                    iconResId = R.drawable.ic_password
                ),
                DrawerMenuItem(
                    id = R.id.menu_trades,
                    title = context.getString(R.string.menu_trades),
                    iconResId = R.drawable.ic_trade
                ),
                DrawerMenuItem(
                    id = R.id.menu_history,
                    title = context.getString(R.string.menu_history),
                    iconResId = R.drawable.ic_history
                ),
                DrawerMenuItem(
                    id = R.id.menu_journal,
                    title = context.getString(R.string.menu_journal),
                    iconResId = R.drawable.ic_journal
                ),
                DrawerMenuItem(
                    id = R.id.menu_about,
                    title = context.getString(R.string.menu_about),
                    iconResId = R.drawable.ic_about
                ),
                DrawerMenuItem(
                    id = R.id.menu_language,
                    title = context.getString(R.string.menu_language),
                    iconResId = R.drawable.ic_language
                )
            ).toMutableList()
        }
    }
}
