package wise.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class URLFiler {
	
	final static String starting_point = "http://dmoz.org/";	
	
	public URLObject getNext() {
		URLObject obj = null;
		Connection con = null;
		Statement statement = null;
		ResultSet results = null;
		try {
			
			// Joins url to the next_url pointer row; only the first returned row is used.
			String sql = "select url, checksum from url, next_url where url_id = id";
			
			con = NusearchServlet.getConnection();
			statement = con.createStatement();
			results = statement.executeQuery(sql);
			
			if(results.next()) {
				// get the values from the row
				String url = results.getString(1);
				int checksum = results.getInt(2);
				
				// turn the row values into an object
				obj = new URLObject(url, checksum);
				
				// advance the pointer to the next url
				String sql2 = "update next_url set url_id = "+
				"url_id + 1";
				// Moves the pointer one id forward for the next call; if ids skip a value, the
				// next call finds no row, and moves it on to the next id that has one.
				statement.execute(sql2);
				statement.close();
			}
			else {
				System.out.println("couldn't find next url - time to go back to number 1?");
				// skip ids with no url row, such as deleted ones
				statement.execute("update next_url set url_id = (select min(id) from url where id > next_url.url_id)"
					+ " where exists (select * from url where id > next_url.url_id)");
			}
				
			
			
		}
		catch(SQLException ex) {
			ex.printStackTrace();
		}
		finally {
			if(results!=null)
				try { results.close(); } catch(SQLException e) { e.printStackTrace(); }
			if(statement!=null)
				try { statement.close(); } catch(SQLException e) { e.printStackTrace(); }
			if(con!=null)
				try { con.close(); } catch(SQLException e) { e.printStackTrace(); }
		}
		
		// A missing row or an SQL error yields the starting point with checksum -1, so this never
		// returns null.
		if(obj==null)
			obj = new URLObject(starting_point);
		return obj;
	}//getNext
	
	
	public void remove(String url) {
		Connection con = null;
		PreparedStatement statement = null;
		try {
			con = NusearchServlet.getConnection();
			statement = con.prepareStatement("delete from url where url = ?");
			statement.setString(1, url);
			statement.executeUpdate();
		}
		catch(SQLException ex) {
			ex.printStackTrace();
		}
		finally {
			if(statement!=null)
				try { statement.close(); } catch(SQLException e) { e.printStackTrace(); }
			if(con!=null)
				try { con.close(); } catch(SQLException e) { e.printStackTrace(); }
		}
	}
	
	public void clearCache() {
	}
	
}//URLFiler
