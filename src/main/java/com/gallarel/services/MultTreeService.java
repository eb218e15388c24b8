/*
 * Builds a parent/child tree from the rows of a SQL query and prints it as JSON to a JSP writer.
 * The first Calculate opens a connection and runs the query, the second turns a column-mapping
 * string into column names, and the third reads every row into TreeNode objects hung under a
 * synthetic ROOT node. The tree is kept in RootNode, so SerializeJs only has content after a
 * Calculate call; each TreeNode then writes itself and its children recursively.
 */
package com.gallarel.services;

import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;
import com.gallarel.collection.KeyValueCollection;
import com.gallarel.collection.KeyValueItem;
import com.gallarel.common.jco.Generator;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.servlet.jsp.JspWriter;

public class MultTreeService
{

	public MultTreeService()
	{
	}

	/**
	 * Supplies mIsASCii and CLIENT_CHAR_SET, which decide whether row text is re-decoded while the
	 * tree is built.
	 */
	MatrixUtil mMatrixUtil = new MatrixUtil();
	/**
	 * Runs sql on a connection chosen by connName and userCode, then builds the tree from the
	 * result; SQLException is logged and rethrown, while IOException and other exceptions are only
	 * logged, so the caller sees no failure for those.
	 */
	public void Calculate(String param, String connName, String sql, String userCode) throws SQLException
	{
		Connection cnn        = null;
		PreparedStatement cmd = null;
		ResultSet rs = null;
		try
		{
			Generator gen = new Generator();
				 
			// The name MTXRPTY selects the default connection; otherwise a blank userCode picks
			// the named connection alone, and a non-blank one passes the user code too.
			if(connName.equals("MTXRPTY"))
				 cnn = gen.getConnectionDefault();
			else if(Utility.IsNullOrEmpty(userCode,true))
				 cnn = gen.getConnection(connName);
			else
				 cnn = gen.getConnection(connName,userCode);
			
			cmd = cnn.prepareStatement(sql);
			rs  = cmd.executeQuery();

			Calculate(param, rs);
		}
		catch(SQLException e)
		{
			LogManager.WriteLog("MultTreeService.Calculate :", e);
			throw e;
		}
		catch(IOException e)
		{
			LogManager.WriteLog("MultTreeService.Calculate :", e);
		}
		catch (Exception e)
		{
			LogManager.WriteLog("MultTreeService.Calculate :", e);
		}
		finally
		{
			// Closes in reverse order of opening; any error while closing is ignored so it cannot
			// replace an exception already being thrown.
			try
			{
				if (rs != null)rs.close();
				if (cmd != null) cmd.close();
				if (cnn != null && !cnn.isClosed()) cnn.close();
				rs = null; cmd = null; cnn = null;
			}
			catch(Exception ignoreEx){}
		}
	}


	public void Calculate(String param, ResultSet rs) throws SQLException ,IOException
	{
        String parentKey = "";
        String childKey = "";
        String captionKey = "";
        String valuekey = "";
        String imageKey = "";
        String tooltipKey = "";

        //param 예 : "PARENT@c@RPARENTCD@r@CHILD@c@RCHILDCD@r@CAPTION@c@RNAME@r@VALUE@c@RVALUE";
        String[] arrayParams = param.split("@r@");
        for(int i=0;i <arrayParams.length; i++)
        {
        	String[] cols = arrayParams[i].split("@c@");
        	if(cols.length >= 2)
        	{
        		if(cols[0].equals("PARENT"))
        			parentKey = cols[1];
        		else if(cols[0].equals("CHILD"))
        			childKey = cols[1];
        		else if(cols[0].equals("CAPTION"))
        			captionKey = cols[1];
        		else if(cols[0].equals("VALUE"))
        			valuekey = cols[1];
        		else if(cols[0].equals("IMAGE"))
        			imageKey = cols[1];
        		else if(cols[0].equals("TOOLTIP"))
        			tooltipKey = cols[1];
        	}
        }

        // Caption and value fall back to the child column, so with param "PARENT@c@P@r@CHILD@c@C"
        // both are read from column C.
        if("".equals(captionKey))
        	captionKey = childKey;
        if("".equals(valuekey))
        	valuekey = childKey;

        Calculate(parentKey, childKey, captionKey, valuekey, imageKey, tooltipKey, rs);
	}

    /**
     * Replaces any earlier tree; allNodes indexes nodes by key so later rows can find their
     * parent, and nodes whose parent is not yet indexed wait in remainList.
     */
    public void Calculate(String parentKey, String childKey, String captionKey, String valuekey, String imageKey,
    		String tooltipKey, ResultSet rs) throws SQLException ,IOException
    {
        RootNode = new TreeNode("ROOT", "ROOT", "ROOT", "ROOT", "ROOT", "ROOT");
        KeyValueCollection allNodes = new KeyValueCollection();
        Vector<TreeNode> remainList = new Vector<TreeNode>();

        try{
            while (rs.next()) {
                String ParentCode =  rs.getString(parentKey);
                String ChildCode =  rs.getString(childKey);
                String Value = rs.getString(valuekey);
                String Caption = rs.getString(captionKey);
                // When mIsASCii is set, text is re-decoded by taking its ISO8859_1 bytes and
                // decoding them as CLIENT_CHAR_SET.
                if(mMatrixUtil.mIsASCii){
                	if(ParentCode != null)
                		ParentCode = new String(ParentCode.getBytes("ISO8859_1"), mMatrixUtil.CLIENT_CHAR_SET);
                	ChildCode = new String(ChildCode.getBytes("ISO8859_1"), mMatrixUtil.CLIENT_CHAR_SET);
                	Value = new String(Value.getBytes("ISO8859_1"), mMatrixUtil.CLIENT_CHAR_SET);
                	Caption = new String(Caption.getBytes("ISO8859_1"), mMatrixUtil.CLIENT_CHAR_SET);
                }

                // Image and tooltip stay empty strings when no column is mapped for them.
                String Image = "";
                if(!imageKey.equals(""))
                	Image = rs.getString(imageKey);

                String Tooltip = "";
                if(!tooltipKey.equals(""))
                	Tooltip = rs.getString(tooltipKey);

                Boolean IsAdded = false;

                TreeNode node = new TreeNode(ChildCode, Value, ParentCode, Caption, Image, Tooltip);
                // A missing or empty parent code, or one equal to the node's own code, makes the
                // node a top-level child of ROOT.
                if (ParentCode == null || "".equals(ParentCode) || ParentCode.equals(ChildCode)) {
                    node.ParentNode = RootNode;
                    RootNode.Childrens.Add(node);
                    IsAdded = true;
                }
                else {
                	if (allNodes.ContainsKey(node.ParentKey)) {
                        TreeNode parent = (TreeNode) allNodes.get(node.ParentKey);
                        node.ParentNode = parent;
                        parent.Childrens.Add(node);
                        IsAdded = true;
                    }
                }
                // A key already indexed is not indexed again: the later row keeps its node only if
                // it was just attached, otherwise it waits in remainList.
                if (allNodes.ContainsKey(node.Key)) {
                	if(IsAdded) continue;
                	remainList.add(node); continue;
                }
                else
                {
                    allNodes.Add(node);
                    // a node read before its parent waits in remainList until the parent is read
                    if(!IsAdded) remainList.add(node);
                }
            }
            // Each pass attaches every waiting node whose parent key is indexed; when a pass
            // attaches none, the method returns and those nodes stay out of the tree. Example:
            // rows A (parent B) then B (no parent): A waits, B goes under ROOT, and the first pass
            // moves A under B.
            while (remainList.size() != 0)
            {
                int beforeCount = remainList.size();
                Vector<TreeNode> tempNodes = new Vector<TreeNode>();
                for(int idx = 0; idx < remainList.size(); idx++)
                {
                	TreeNode node = remainList.get(idx);
                	if (allNodes.ContainsKey(node.ParentKey)){
                        TreeNode parent = (TreeNode) allNodes.get(node.ParentKey);
                        node.ParentNode = parent;
                        parent.Childrens.Add(node);
                    }
                    else
                        tempNodes.add(node);
                }
                remainList = tempNodes;
                if (beforeCount == remainList.size())
                    return;
            }
        }
        catch(SQLException sqlEx){
            throw sqlEx;
        }

    }

    /**
     * Clears the writer's buffer and prints {"DATA":[...]} around the ROOT node, whose Childrens
     * are the top-level rows; RootNode must have been set by Calculate first.
     */
    public void SerializeJs(JspWriter response) throws IOException
    {
    	response.clear();
    	response.print("{\"DATA\":[");
        RootNode.WriteJson(response, false);
        response.print("]}");
    }


    /**
     * The key and value go to KeyValueItem; Childrens collects child nodes in the order they were
     * attached.
     */
    public class TreeNode extends KeyValueItem
    {
        public String ParentKey = "";
        public String Key = "";
        public String Caption = "";
        public String Image = "";
        public String Tooltip = "";
        public KeyValueCollection Childrens = null;
        public TreeNode ParentNode = null;

        public TreeNode(String key, String value, String pKey, String caption, String image, String tooltip) {

            super(key, value);
            this.ParentKey = pKey;
            this.Key = key;
            this.Caption = caption;
            this.Image = image;
            this.Tooltip = tooltip;

            Childrens = new KeyValueCollection();
        }

        /**
         * Every text field is escaped by MatrixUtil.escape; each child except the last gets
         * hasMore so commas separate siblings, and hasMore on this node appends the trailing
         * comma.
         */
        public void WriteJson(JspWriter out, Boolean hasMore) throws IOException
        {
        	out.print("{");
        	out.print("\"" + MatrixUtil.escape("Key") + "\":\"" + MatrixUtil.escape(this.Key)+ "\",");
        	out.print("\"" + MatrixUtil.escape("Value") + "\":\"" + MatrixUtil.escape(this.Value)+ "\",");
        	out.print("\"" + MatrixUtil.escape("ParentKey") + "\":\"" + MatrixUtil.escape(this.ParentKey)+ "\",");
        	out.print("\"" + MatrixUtil.escape("Caption") + "\":\"" + MatrixUtil.escape(this.Caption)+ "\", ");
        	out.print("\"" + MatrixUtil.escape("Image") + "\":\"" + MatrixUtil.escape(this.Image)+ "\", ");
        	out.print("\"" + MatrixUtil.escape("Tooltip") + "\":\"" + MatrixUtil.escape(this.Tooltip)+ "\", ");
        	out.print("\"Childrens\":[");
            for (int i = 0; i < this.Childrens.Count(); i++)
            {
                TreeNode child = (TreeNode)this.Childrens.get(i);
                if (i != this.Childrens.Count() - 1)
                {
                    child.WriteJson(out, true);
                }
                else
                {
                    child.WriteJson(out, false);
                }
           }
           out.print("]");
           out.print("}");
           if (hasMore)
        	   out.print(",");
        }
    }

    /**
     * Root of the last tree built; null until Calculate has run.
     */
    public TreeNode RootNode = null;

}
