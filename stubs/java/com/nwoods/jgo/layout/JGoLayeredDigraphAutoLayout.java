// Replacement for JGo's JGoLayeredDigraphAutoLayout: only the members this project calls.
package com.nwoods.jgo.layout;

import com.nwoods.jgo.JGoDocument;
import com.nwoods.jgo.JGoLayer;
import com.nwoods.jgo.JGoLink;
import com.nwoods.jgo.JGoListPosition;
import com.nwoods.jgo.JGoNode;
import com.nwoods.jgo.JGoObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Places the document's nodes in layers along the links' from-to direction: longest-path
 * layering (links that close a cycle are ignored), then barycentre ordering inside each layer.
 * Direction option 1 stacks the layers downward; any other value puts them left to right.
 */
public class JGoLayeredDigraphAutoLayout
{
    private static final int MARGIN = 10;

    private final JGoDocument m_doc;
    private int m_layerSpacing = 10;
    private int m_columnSpacing = 10;
    private int m_directionOption = 1;
    private int m_iterations = 4;

    public JGoLayeredDigraphAutoLayout(JGoDocument doc)
    {
        m_doc = doc;
    }

    /**
     * This stub ignores the option, unlike JGo, where it sets how hard the crossing reduction
     * works. Here the barycentre sweeps run the same way whatever value is passed.
     */
    public void setAggressiveOption(int option)
    {
    }

    /**
     * This stub ignores the option, unlike JGo, where it picks how nodes are first ordered inside
     * their layers. Here the starting order always comes from the topological order that
     * performLayout builds.
     */
    public void setInitializeOption(int option)
    {
    }

    /**
     * This stub ignores the option, unlike JGo, where it chooses the layering method. Here
     * performLayout always ranks nodes by the longest path from the sources.
     */
    public void setLayeringOption(int option)
    {
    }

    public void setIterations(int iterations)
    {
        m_iterations = Math.max(1, iterations);
    }

    public void setLayerSpacing(int spacing)
    {
        m_layerSpacing = spacing;
    }

    public void setColumnSpacing(int spacing)
    {
        m_columnSpacing = spacing;
    }

    public void setDirectionOption(int option)
    {
        m_directionOption = option;
    }

    /** Reports progress from 0 to 1. */
    public void progressUpdate(double fraction)
    {
    }

    public void performLayout()
    {
        progressUpdate(0);
        List<JGoNode> nodes = new ArrayList<JGoNode>();
        List<JGoLink> links = new ArrayList<JGoLink>();
        JGoLayer layer = m_doc.getDefaultLayer();
        for (JGoListPosition pos = layer.getFirstObjectPos(); pos != null; pos = layer.getNextObjectPos(pos))
        {
            JGoObject o = layer.getObjectAtPos(pos);
            if (o instanceof JGoNode && o.isVisible())
            {
                nodes.add((JGoNode) o);
            }
            else if (o instanceof JGoLink)
            {
                links.add((JGoLink) o);
            }
        }
        Map<JGoNode, List<JGoNode>> out = new IdentityHashMap<JGoNode, List<JGoNode>>();
        Map<JGoNode, List<JGoNode>> in = new IdentityHashMap<JGoNode, List<JGoNode>>();
        for (JGoNode n : nodes)
        {
            out.put(n, new ArrayList<JGoNode>());
            in.put(n, new ArrayList<JGoNode>());
        }
        for (JGoLink l : links)
        {
            JGoNode a = l.getFromPort() == null ? null : l.getFromPort().getParentNode();
            JGoNode b = l.getToPort() == null ? null : l.getToPort().getParentNode();
            if (a != null && b != null && a != b && out.containsKey(a) && out.containsKey(b))
            {
                out.get(a).add(b);
                in.get(b).add(a);
            }
        }
        removeCycles(nodes, out, in);
        progressUpdate(0.25);

        // longest path from the sources
        Map<JGoNode, Integer> rank = new IdentityHashMap<JGoNode, Integer>();
        List<JGoNode> order = topologicalOrder(nodes, out, in);
        int maxRank = 0;
        for (JGoNode n : order)
        {
            int r = 0;
            for (JGoNode p : in.get(n))
            {
                r = Math.max(r, rank.get(p) + 1);
            }
            rank.put(n, r);
            maxRank = Math.max(maxRank, r);
        }
        List<List<JGoNode>> layers = new ArrayList<List<JGoNode>>();
        for (int i = 0; i <= maxRank; i++)
        {
            layers.add(new ArrayList<JGoNode>());
        }
        for (JGoNode n : order)
        {
            layers.get(rank.get(n)).add(n);
        }
        progressUpdate(0.5);

        // barycentre sweeps, down then up
        final Map<JGoNode, Double> index = new IdentityHashMap<JGoNode, Double>();
        for (List<JGoNode> l : layers)
        {
            for (int i = 0; i < l.size(); i++)
            {
                index.put(l.get(i), (double) i);
            }
        }
        for (int it = 0; it < m_iterations; it++)
        {
            for (int i = 1; i < layers.size(); i++)
            {
                sortByBarycentre(layers.get(i), in, index);
            }
            for (int i = layers.size() - 2; i >= 0; i--)
            {
                sortByBarycentre(layers.get(i), out, index);
            }
        }
        progressUpdate(0.75);

        boolean down = m_directionOption == 1;
        int[] extent = new int[layers.size()];
        int[] depth = new int[layers.size()];
        int widest = 0;
        for (int i = 0; i < layers.size(); i++)
        {
            for (JGoNode n : layers.get(i))
            {
                extent[i] += (down ? n.getWidth() : n.getHeight()) + m_columnSpacing;
                depth[i] = Math.max(depth[i], down ? n.getHeight() : n.getWidth());
            }
            widest = Math.max(widest, extent[i]);
        }
        int along = MARGIN;
        for (int i = 0; i < layers.size(); i++)
        {
            int across = MARGIN + (widest - extent[i]) / 2;
            for (JGoNode n : layers.get(i))
            {
                if (down)
                {
                    n.setLocation(across, along);
                    across += n.getWidth() + m_columnSpacing;
                }
                else
                {
                    n.setLocation(along, across);
                    across += n.getHeight() + m_columnSpacing;
                }
            }
            along += depth[i] + Math.max(m_layerSpacing, 30);
        }
        progressUpdate(1);
    }

    private static void sortByBarycentre(List<JGoNode> layer, final Map<JGoNode, List<JGoNode>> neighbours, final Map<JGoNode, Double> index)
    {
        final Map<JGoNode, Double> bary = new IdentityHashMap<JGoNode, Double>();
        for (JGoNode n : layer)
        {
            List<JGoNode> nb = neighbours.get(n);
            double b = index.get(n);
            if (!nb.isEmpty())
            {
                double s = 0;
                for (JGoNode m : nb)
                {
                    s += index.get(m);
                }
                b = s / nb.size();
            }
            bary.put(n, b);
        }
        Collections.sort(layer, new Comparator<JGoNode>()
        {
            public int compare(JGoNode a, JGoNode b)
            {
                return Double.compare(bary.get(a), bary.get(b));
            }
        });
        for (int i = 0; i < layer.size(); i++)
        {
            index.put(layer.get(i), (double) i);
        }
    }

    /** Drops the edges that close a cycle (found by depth-first search). */
    private static void removeCycles(List<JGoNode> nodes, Map<JGoNode, List<JGoNode>> out, Map<JGoNode, List<JGoNode>> in)
    {
        Set<JGoNode> done = Collections.newSetFromMap(new IdentityHashMap<JGoNode, Boolean>());
        Set<JGoNode> onPath = Collections.newSetFromMap(new IdentityHashMap<JGoNode, Boolean>());
        for (JGoNode start : nodes)
        {
            if (done.contains(start))
            {
                continue;
            }
            // iterative DFS: stack of (node, next child index)
            List<Object[]> stack = new ArrayList<Object[]>();
            stack.add(new Object[] {start, 0});
            onPath.add(start);
            while (!stack.isEmpty())
            {
                Object[] top = stack.get(stack.size() - 1);
                JGoNode n = (JGoNode) top[0];
                int i = (Integer) top[1];
                List<JGoNode> children = out.get(n);
                if (i < children.size())
                {
                    top[1] = i + 1;
                    JGoNode c = children.get(i);
                    if (onPath.contains(c))
                    {
                        children.remove(i);
                        in.get(c).remove(n);
                        top[1] = i;
                    }
                    else if (!done.contains(c))
                    {
                        onPath.add(c);
                        stack.add(new Object[] {c, 0});
                    }
                }
                else
                {
                    stack.remove(stack.size() - 1);
                    onPath.remove(n);
                    done.add(n);
                }
            }
        }
    }

    private static List<JGoNode> topologicalOrder(List<JGoNode> nodes, Map<JGoNode, List<JGoNode>> out, Map<JGoNode, List<JGoNode>> in)
    {
        Map<JGoNode, Integer> remaining = new IdentityHashMap<JGoNode, Integer>();
        List<JGoNode> ready = new ArrayList<JGoNode>();
        for (JGoNode n : nodes)
        {
            remaining.put(n, in.get(n).size());
            if (in.get(n).isEmpty())
            {
                ready.add(n);
            }
        }
        List<JGoNode> order = new ArrayList<JGoNode>();
        Set<JGoNode> seen = Collections.newSetFromMap(new IdentityHashMap<JGoNode, Boolean>());
        for (int k = 0; k < ready.size(); k++)
        {
            JGoNode n = ready.get(k);
            if (!seen.add(n))
            {
                continue;
            }
            order.add(n);
            for (JGoNode c : out.get(n))
            {
                int r = remaining.get(c) - 1;
                remaining.put(c, r);
                if (r == 0)
                {
                    ready.add(c);
                }
            }
        }
        return order;
    }
}
