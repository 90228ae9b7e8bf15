/*
 * Stores categories and the links that tie activities to categories, and reads them back as
 * Category objects. Category rows carry a name that the schema keeps unique, and the link table
 * has one row per activity–category pair, keyed on both IDs. Links are changed in bulk:
 * resetActivityCategories replaces all of an activity's links, and deleteCategory removes a
 * category's links before the category itself. The activity provider reads the same link table to
 * filter activities by category.
 */
package com.melleria.android.timekeeper.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melleria.android.timekeeper.activity.Activity;
import com.melleria.android.timekeeper.category.Category;

import java.util.ArrayList;

public class CategoryDataProvider extends SQLiteDataProvider {

	public static class Builder extends SQLiteDataProvider.Builder
	{
		public Builder(SQLiteOpenHelper sqliteHelper)
		{
			super(sqliteHelper);
		}

		public CategoryDataProvider build()
		{
			return new CategoryDataProvider(this);
		}
	}

	private CategoryDataProvider(Builder builder)
	{
		super(builder);
	}

	/**
	 * Returns -1 and writes nothing when the category is null or its name is empty; the name must
	 * not be null. Because Name is UNIQUE, inserting an existing name makes insert return -1, and
	 * that -1 is also set as the category's ID.
	 */
	public long insertCategory(Category category)
	{
		long id = -1;
		if (category != null && category.getName().length() > 0)
		{
			ContentValues values = new ContentValues();
			values.put(Fields.Name, category.getName());
			values.put(Fields.Description, category.getDescription());

			id = getSQLiteHelper().getWritableDatabase().insert(
					Tables.CATEGORY_TABLE_NAME, null, values);
			category.setId(id);
		}

		return id;
	}

	/**
	 * Only categories with a positive ID are updated; returns the number of rows changed, which is
	 * 0 when skipped or when no row matches.
	 */
	public int updateCategory(Category category)
	{
		int count = 0;
		if (category != null && category.getId() > 0)
		{
			ContentValues values = new ContentValues();
			values.put(Fields.Name, category.getName());
			values.put(Fields.Description, category.getDescription());

			String where = Fields.ID + "= ?";
			String[] whereArgs = new String[]
					{ String.valueOf(category.getId()) };

			count = getSQLiteHelper().getWritableDatabase().update(
					Tables.CATEGORY_TABLE_NAME, values, where, whereArgs);
		}
		return count;
	}
	
	/**
	 * Compares with "=", which under SQLite's default collation is an exact, case-sensitive match.
	 */
	public Boolean categoryNameExists(String name)
	{
		Boolean ret = false;
		String[] columns = new String[]{ Fields.ID };
		String selection = Fields.Name + "= ?";
		String[] selectionArgs = new String[]{ name };

		Cursor c = getSQLiteHelper().getReadableDatabase()
				.query(Tables.CATEGORY_TABLE_NAME,
					columns, selection, selectionArgs,
					null, null, null);

		if (c != null)
		{
			try
			{
				while (c.moveToNext())
				{
					ret = true;
					break;
				}
			}
			finally
			{
				c.close();
			}
		}

		return ret;
	}

	/**
	 * Returns every category ordered by name.
	 */
	public Category[] getAllCategories()
	{
		ArrayList<Category> ret = new ArrayList<Category>();

		String[] columns = getAllFields();
		String sortOrder = Fields.Name;

		Cursor c = getSQLiteHelper().getReadableDatabase().
			query(Tables.CATEGORY_TABLE_NAME,
				columns, null, null, null, null, sortOrder);

		if (c != null)
		{
			try
			{
				while (c.moveToNext())
				{
					ret.add(getCategory(c));
				}
			}
			finally
			{
				c.close();
			}
		}

		return ret.toArray(new Category[ret.size()]);
	}
	
	/**
	 * Returns an empty array for a null activity; otherwise it loads each linked category with its
	 * own query, in link-table order.
	 */
	public Category[] getCategories(Activity activity)
	{
		ArrayList<Category> ret = new ArrayList<Category>();
		if(activity != null) // param exists
		{
			String[] columns = new String[]{ Fields.CategoryID };
			String selection = Fields.ActivityID + "= ?";
			String[] selectionArgs = new String[]{ String.valueOf(activity.getId()) };

			Cursor c = getSQLiteHelper().getReadableDatabase()
					.query(Tables.ACTIVITY_CATEGORY_TABLE_NAME,
						columns, selection, selectionArgs,
						null, null, null);

			if (c != null)
			{
				try
				{
					while(c.moveToNext())
					{
						long id = c.getLong(c.getColumnIndex(Fields.CategoryID));
						ret.add(getCategory(id));
					}
				}
				finally
				{
					c.close();
				}
			}
		}

		return ret.toArray(new Category[ret.size()]);
	}

	/**
	 * Builds a new array on each call, so callers cannot change a shared list.
	 */
	private String[] getAllFields()
	{
		return new String[]
				{ Fields.ID, Fields.Name, Fields.Description };
	}

	/**
	 * Returns null when no category has this ID.
	 */
	public Category getCategory(long id)
	{
		Category ret = null;
		
		String[] columns = getAllFields();
		String selection = Fields.ID + "= ?";
		String[] selectionArgs = new String[]{ String.valueOf(id) };

		Cursor c = getSQLiteHelper().getReadableDatabase()
				.query(Tables.CATEGORY_TABLE_NAME,
					columns, selection, selectionArgs,
					null, null, null);

		if (c != null)
		{
			try
			{
				while (c.moveToNext())
				{
					ret = getCategory(c);
					break; // take only the first
				}
			}
			finally
			{
				c.close();
			}
		}

		return ret;
	}

	/**
	 * The cursor must include ID, Name and Description, as the query from getAllFields does.
	 */
	private Category getCategory(Cursor c)
	{
		Category ret = new Category();
		ret.setId(c.getLong(c.getColumnIndex(Fields.ID)));
		ret.setName(c.getString(c.getColumnIndex(Fields.Name)));
		ret.setDescription(c.getString(c.getColumnIndex(Fields.Description)));
		
		return ret;
	}

	/**
	 * Deletes all of the activity's links, then inserts one for each ID; an empty array leaves the
	 * activity with none. The composite primary key makes the insert for a repeated ID fail, so
	 * duplicates end up as a single link. The array itself must not be null.
	 */
	public void resetActivityCategories(long activityId, Long[] ids)
	{
		String where = Fields.ActivityID + "= ?";
		String[] whereArgs = new String[]{ String.valueOf(activityId) };
		
		getSQLiteHelper().getWritableDatabase()
			.delete(Tables.ACTIVITY_CATEGORY_TABLE_NAME, where, whereArgs);

		for (Long id : ids)
		{
			ContentValues values = new ContentValues();
			values.put(Fields.ActivityID, activityId);
			values.put(Fields.CategoryID, id);
			
			getSQLiteHelper().getWritableDatabase()
				.insert(Tables.ACTIVITY_CATEGORY_TABLE_NAME, null, values);
		}
	}
	
	/**
	 * The same whereArgs are reused: first matched against CategoryID in the link table, then
	 * against ID in the category table.
	 */
	public void deleteCategory(Category category)
	{
		String where = Fields.CategoryID + "= ?";
		String[] whereArgs = new String[]{ String.valueOf(category.getId()) };
		
		getSQLiteHelper().getWritableDatabase()
			.delete(Tables.ACTIVITY_CATEGORY_TABLE_NAME, where, whereArgs);

		where = Fields.ID + "= ?";
		
		getSQLiteHelper().getWritableDatabase()
			.delete(Tables.CATEGORY_TABLE_NAME, where, whereArgs);
	}

	@Override
	protected void createTable(SQLiteDatabase db)
	{
		String create = "CREATE TABLE " + Tables.CATEGORY_TABLE_NAME + " (" +
				Fields.ID + " INTEGER PRIMARY KEY," +
				Fields.Name + " TEXT UNIQUE," +
				Fields.Description + " TEXT" +
				");";
		db.execSQL(create);

		// The composite primary key allows each activity–category pair only once.
		create = "CREATE TABLE " + Tables.ACTIVITY_CATEGORY_TABLE_NAME + " (" +
				Fields.ActivityID + " INTEGER REFERENCES " + 
					Tables.ACTIVITY_TABLE_NAME + " (" + Fields.ID + ")" +
					"," + 
				Fields.CategoryID + " CategoryID INTEGER REFERENCES " + 
					Tables.CATEGORY_TABLE_NAME + " (" + Fields.ID + ")" +
					"," +
				"PRIMARY KEY (" + Fields.ActivityID + ", " + 
					Fields.CategoryID + ")" +
				");";
		db.execSQL(create);
	}

	@Override
	protected void upgradeTable(SQLiteDatabase db, int oldVersion,
			int Version)
	{
		// nothing to upgrade
	}

}
