/*
 * Builds a two-level expandable menu of service rules by scraping a left-frame page. onCreateView
 * inflates the list and calls getData. Its loader downloads the page, but only when connected.
 * display then walks the "#lefttree" list into groupData and childData, installs ListAdapter and
 * afterwards the child-click listener. Tapping a child starts ServiceRuleItemActivity with that
 * child's id and name. The group-expand listener collapses every other group, so at most one group
 * stays open.
 */
package cn.net.welvatro.dlnationtax.view.news;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import cn.net.welvatro.android.utils.ActivityUtils;
import cn.net.welvatro.dlnationtax.R;
import cn.net.welvatro.utils.HttpUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

/**
 * 纳税服务规范
 */
public class ServiceRuleListFragment extends Fragment {
	private ListAdapter adapter;
	private ExpandableListView listView;
	public static ServiceRuleListFragment instance = null;
	
	/**
	 * Parallel lists: group i's children are childData.get(i). Both are rebuilt each time display
	 * runs.
	 */
	List<Map<String, String>> groupData = null;
    List<List<Map<String,String>>> childData = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view =  inflater.inflate(R.layout.service_rule_list, container, false);
		listView = (ExpandableListView) view.findViewById(R.id.list1);
		/*如果打开了一个group，其他被打开的group收缩回去*/
		listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				// groupData is set before the adapter is installed, so a group can only be
				// expanded once this list exists.
				for(int i=0; i<groupData.size(); i++){
					if (groupPosition != i) {
						listView.collapseGroup(i);
					}
				}
			}
		});
		
		getData();
		return view;
	}
	/**
	 * 根据获取的网页内容设定树状菜单
	 */
	private void getData() {
		new ActivityUtils.AsyncLoader<Void, String>(getActivity()) {
			@Override
			protected String doInBackground(Void... params) {
				String str = null;
				// When offline the request is skipped and null is returned, with no message shown
				// here.
				if(isConnect()){
					try {
						str = HttpUtils.getString(
								"http://203.0.113.10/bszn/leftframe.jsp?id=2120",
								null, Charset.forName("UTF-8"));
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return str;
			}

			@Override
			protected void display(String data) {
				groupData = new ArrayList<Map<String, String>>();
		        childData = new ArrayList<List<Map<String,String>>>();
		        
		        /*获取网页内容*/
		        Document doc = Jsoup.parse(data);
		        try{
		        	// The first child of the "#lefttree" element is the top-level list. Any
		        	// exception during the walk is caught below, and the groups added before it
		        	// are still shown.
		        	Element ul = doc.getElementById("lefttree").child(0);
		            List<Node> fatherGroups = ul.childNodes();
		            for (Node fatherGroup : fatherGroups) {
		                // Nodes with no children, such as whitespace text, are skipped. For a
		                // top-level entry, child node 0 is its label and child node 2 holds its
		                // sub-entries.
		                if (fatherGroup.childNodes().size() > 0) {
		                    //取父节点
		                	Element n = (Element) fatherGroup.childNode(0);
		                    Map<String, String> map = new HashMap<String, String>();
		                    map.put("name", n.text());
		                    groupData.add(map);
		                    //添加空的List用于添加子节点
		                    childData.add(new ArrayList<Map<String, String>>());
		                    //取出子节点
		                    List<Node> groups = fatherGroup.childNode(2).childNodes();
		                    for (Node group : groups) {
		                        if (group.childNodes().size() != 0) {
		                            Element n1 = (Element) group.childNode(0);
		                            map = new HashMap<String, String>();
		                            map.put("name", n1.text());
		                            // Second-level entries become groups of their own, placed
		                            // right after their parent. Example: a top-level entry with
		                            // two sub-entries yields three groups, the parent with 0
		                            // children and each sub-entry with its own items. The group is
		                            // added together with its items, so a shape mismatch among the
		                            // items drops both and the two lists stay the same length.
		                            //子节点
		                            List<Map<String, String>> subData = new ArrayList<Map<String, String>>();
		                            List<Node> subNodeList;
		                            // A sub-entry with exactly two child nodes keeps its items at
		                            // index 1; any other count uses index 2.
		                            if (group.childNodes().size() == 2) {
		                                subNodeList = group.childNode(1).childNodes();
		                            } else {
		                                subNodeList = group.childNode(2).childNodes();
		                            }
		                            for (Node subNode : subNodeList) {
		                                // Text nodes between items are skipped. Each item gives
		                                // its "id" attribute and its first child's text.
		                                if (subNode instanceof Element) {
		                                    Element e = (Element) subNode;
		                                    String id = e.attr("id");
		                                    String name = e.child(0).text();
		                                    Map<String, String> subMap = new HashMap<String, String>();
		                                    subMap.put("id", id);
		                                    subMap.put("name", name);
		                                    subData.add(subMap);
		                                }
		                            }
		                            groupData.add(map);
		                            childData.add(subData);
		                        }
		                    }
		                }
		            }
		        }catch (Exception e){
		            e.printStackTrace();
		        }
		        // The adapter is installed even if the walk stopped early or found nothing, so the
		        // list may be empty.
		        adapter = new ListAdapter(getActivity(), groupData, childData);
		        listView.setAdapter(adapter);
		        // Registered only after the adapter exists, because the listener reads children
		        // from it.
		        setExpandableListViewListener();
			}
		}.execute();
	}

	/**设置监听器**/
	private void setExpandableListViewListener(){
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // SimpleExpandableListAdapter returns the map stored in childData, holding "id"
                // and "name".
                Map<String,String> data = (Map<String, String>) adapter.getChild(groupPosition, childPosition); //获取数据
                gotoRuleItemActivity(data);//启动下一个Activity
                return false;
            }
        });
    }
	/**启动下一个Activity**/
	private void gotoRuleItemActivity(Map<String,String> data){
		Intent intent = new Intent(getActivity(), ServiceRuleItemActivity.class);
		// ServiceRuleItemActivity reads these two extras under the same keys.
		intent.putExtra("id", data.get("id"));
		intent.putExtra("name", data.get("name"));
		startActivity(intent);
    }
	
	/**检测网络**/
	private boolean isConnect() {
		try {
			// 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
			ConnectivityManager connectivity = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity != null) {
				// 获取网络连接管理的对象
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info != null && info.isConnected()) { // 判断当前网络是否已经连接
					if (info.getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}
	
    /**
     * Binds "name" to R.id.group and R.id.child. The group row is redrawn here so it can show an
     * indicator icon and handle expand and collapse taps itself.
     */
    public class ListAdapter extends SimpleExpandableListAdapter {
        private Context context;
        public ListAdapter(Context context, List<? extends Map<String, ?>> groupData, List<? extends List<? extends Map<String, ?>>> childData) {
            super(context, groupData, R.layout.service_rule_group, new String[]{"name"}, new int[]{R.id.group}, childData, R.layout.service_rule_child, new String[]{"name"}, new int[]{R.id.child});
            this.context = context;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children must be selectable for the child-click listener to fire.
            return true;
        }

        @Override
        public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(
                        R.layout.service_rule_group, parent, false);
            }
            convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
            Map<String, String> groupItem = (Map<String, String>) getGroup(groupPosition);
            TextView textView = (TextView) convertView.findViewById(R.id.group);
            textView.setText(groupItem.get("name"));
            ImageButton imageButton = (ImageButton) convertView.findViewById(R.id.indicator);
            //根据不同group显示不同箭头
            if (getChildrenCount(groupPosition) == 0) {
                imageButton.setImageResource(R.drawable.ird_item_empty);
            } else {
                if (isExpanded) {
                    imageButton.setImageResource(R.drawable.open_tree);
                } else {
                    imageButton.setImageResource(R.drawable.close_tree);
                }
            }
            // Uses the isExpanded value from when the row was bound. Expanding a group also
            // triggers the collapse-others listener.
            convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	                // This adapter is only set on the fragment's ExpandableListView, so the cast
	                // holds.
	                ExpandableListView eListView = (ExpandableListView) parent;
	                if (isExpanded) {
	                    eListView.collapseGroup(groupPosition);
	                } else {
	                    eListView.expandGroup(groupPosition);
	                }
				}
            });
            return convertView;
        }
    }
}
