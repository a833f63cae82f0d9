/*
 * Builds two fixed starter levels and converts levels to and from a single comma-separated string
 * kept under one PreferenceStore key. loadLevel prefers that string and otherwise rebuilds a level
 * from the per-cell and per-figure keys of the older layout. Whatever is decoded must pass
 * LevelCache.isPlayable, and when it does not, the caller falls back to LevelCache.getLevel.
 * encodeLevel and decodeLevel must keep the same field order, because decodeLevel reads the fields
 * back purely by position.
 */
package com.obbevel.diamond.box.level;

import com.obbevel.common.prefs.PreferenceStore;
import com.obbevel.common.ui.TileType;
import com.obbevel.common.util.Point;
import com.obbevel.diamond.box.figures.Figure;
import com.obbevel.diamond.box.figures.RandomFigure;

import java.util.ArrayList;
import java.util.Random;
import java.util.Vector;

public class LevelCodec {

	/**
	 * Three by three grid whose top-right cell is SHADOW, leaving eight LEVEL_0 cells. It has two
	 * four-point figures placed at (0,0) and (1,1).
	 */
	public static LevelData createLevelOne() {
		ArrayList<ArrayList<TileType>> typemap = new ArrayList<ArrayList<TileType>>();
		ArrayList<TileType> row = null;
		row = new ArrayList<TileType>();
		row.add(TileType.LEVEL_0);
		row.add(TileType.LEVEL_0);
		row.add(TileType.SHADOW);
		typemap.add(row);
		
		row = new ArrayList<TileType>();
		row.add(TileType.LEVEL_0);
		row.add(TileType.LEVEL_0);
		row.add(TileType.LEVEL_0);
		typemap.add(row);
		// ArrayList.clone makes a shallow copy, so the third row is a separate list with the same
		// tile values and can be changed without affecting the second row.
		row =  (ArrayList<TileType>) row.clone();
		typemap.add(row);
		
		//figures
		ArrayList<Figure> figs = new ArrayList<Figure>();
		RandomFigure f = new RandomFigure();
		Vector<Point> points1 = new Vector<Point>();
		points1.add(new Point(0,0));
		points1.add(new Point(0,1));
		points1.add(new Point(1,0));
		points1.add(new Point(2,0));
		
		f.setPoints(points1);
		figs.add(f);
		
		RandomFigure f2 = new RandomFigure();
		Vector<Point> points2 = new Vector<Point>();
		points2.add(new Point(1,0));
		points2.add(new Point(0,0));
		points2.add(new Point(1,1));
		points2.add(new Point(0,1));
		
		f2.setPoints(points2);
		figs.add(f2);
		
		//random distinct colors for the figures
		Vector<TileType> colors = new Vector<TileType>();
		// The colours are copied into a local Vector, so removing from it leaves
		// LevelGenerator.ballTypes unchanged. ballTypes needs at least two entries, because
		// nextInt(0) throws IllegalArgumentException.
		colors.addAll(LevelGenerator.ballTypes);
		Random rnd = new Random();
		// remove(int) returns the removed element, so the second figure cannot draw the colour
		// already given to the first.
		f.setOverrideBall(colors.remove(rnd.nextInt(colors.size())));
		f2.setOverrideBall(colors.remove(rnd.nextInt(colors.size())));
		
		ArrayList<PlacedShape> placements = new ArrayList<PlacedShape>();
		placements.add(new PlacedShape(f, new LevelGenerator.Position(0, 0)));
		placements.add(new PlacedShape(f2, new LevelGenerator.Position(1, 1)));
		
		return new LevelData(typemap, figs, placements);
	}
	
	/**
	 * Three rows of four LEVEL_0 cells with a straight four-point figure and two two-by-two
	 * figures. Three colours are drawn, so ballTypes needs at least three entries here.
	 */
	public static LevelData createLevelTwo() {
		ArrayList<ArrayList<TileType>> typemap = new ArrayList<ArrayList<TileType>>();
		ArrayList<TileType> row = null;
		
		row = new ArrayList<TileType>();
		row.add(TileType.LEVEL_0);
		row.add(TileType.LEVEL_0);
		row.add(TileType.LEVEL_0);
		row.add(TileType.LEVEL_0);
		typemap.add(row);
		row =  (ArrayList<TileType>) row.clone();
		typemap.add(row);
		row =  (ArrayList<TileType>) row.clone();
		typemap.add(row);
		
		//figures
		ArrayList<Figure> figs = new ArrayList<Figure>();
		RandomFigure f = new RandomFigure();
		Vector<Point> points1 = new Vector<Point>();
		points1.add(new Point(0,0));
		points1.add(new Point(0,1));
		points1.add(new Point(0,2));
		points1.add(new Point(0,3));
		
		f.setPoints(points1);
		figs.add(f);
		
		RandomFigure f2 = new RandomFigure();
		Vector<Point> points2 = new Vector<Point>();
		points2.add(new Point(1,0));
		points2.add(new Point(0,0));
		points2.add(new Point(1,1));
		points2.add(new Point(0,1));
		
		f2.setPoints(points2);
		figs.add(f2);
		
		RandomFigure f3 = new RandomFigure();
		Vector<Point> points3 = new Vector<Point>();
		points3.add(new Point(1,0));
		points3.add(new Point(0,0));
		points3.add(new Point(1,1));
		points3.add(new Point(0,1));
		
		f3.setPoints(points3);
		figs.add(f3);
		
		//random distinct colors for the figures
		Vector<TileType> colors = new Vector<TileType>();
		colors.addAll(LevelGenerator.ballTypes);
		Random rnd = new Random();
		f.setOverrideBall(colors.remove(rnd.nextInt(colors.size())));
		f2.setOverrideBall(colors.remove(rnd.nextInt(colors.size())));
		f3.setOverrideBall(colors.remove(rnd.nextInt(colors.size())));
		
		ArrayList<PlacedShape> placements = new ArrayList<PlacedShape>();
		// The placements refer to the same Figure objects held in figs, but in a different order:
		// f3, then f2, then f.
		placements.add(new PlacedShape(f3, new LevelGenerator.Position(0, 0)));
		placements.add(new PlacedShape(f2, new LevelGenerator.Position(0, 2)));
		placements.add(new PlacedShape(f, new LevelGenerator.Position(2, 0)));
		
		return new LevelData(typemap, figs, placements);
	}
	
	public static void saveLevel(PreferenceStore store, LevelData level) {
		store.putString("BoxBlocks.LevelString", encodeLevel(level));
	}
	
	public static LevelData loadLevel(PreferenceStore store) {
		LevelData ret = null;
		
		// Whether this key is present decides the format. When the string is present but does not
		// decode, the cached level is used and the old keys are never read.
		if(store.getString("BoxBlocks.LevelString", null) != null) {
			ret = decodeLevel(store.getString("BoxBlocks.LevelString", null)); 
			// A string that does not decode to a playable level falls back to the cached level.
			if(ret == null) {
				ret = LevelCache.getLevel();
			}
		} else {
			//no level string: read the layout from the separate keys
			int x = store.getInt("BoxBlocks.x", -1);
			int y = store.getInt("BoxBlocks.y", -1);
			int c = store.getInt("BoxBlocks.c", -1);
	
			TileType type;
	
			if(x == -1) {
				ret = LevelCache.getLevel();
			} else {
				ArrayList<ArrayList<TileType>> typemap = new ArrayList<ArrayList<TileType>>();
				ArrayList<Figure> figures = new ArrayList<Figure>();
	
				for(int i = 0; i < x; i++) {
					ArrayList<TileType> row = new ArrayList<TileType>(y);
					for(int j = 0; j < y; j++) {
						// A missing cell key passes null to TileType.fromName.
						type = TileType.fromName(store.getString("BoxBlocks.type." + i + "." + j, null));
						row.add(type);
					}
					typemap.add(row);
				}
	
				for(int i = 0; i < c; i++) {
					RandomFigure fig = new RandomFigure();
					Vector<Point> points = new Vector<Point>();
					
					TileType ball = TileType.fromName(store.getString("BoxBlocks.figure." + i + ".type", null));
					fig.setOverrideBall(ball);
					
					// A missing point count gives a figure with no points.
					int pointssize = store.getInt("BoxBlocks.figure." + i + ".pointssize", 0);
					int row, col;
					for(int j = 0; j < pointssize; j++) {
						row = store.getInt("BoxBlocks.figure." + i + ".points." + j + ".row", 0);
						col = store.getInt("BoxBlocks.figure." + i + ".points." + j + ".col", 0);
						points.add(new Point(row, col));
					}
	
					fig.setPoints(points);
					figures.add(fig);
				}
				
				
				// The old layout stores no placements, so the level gets an empty list rather than
				// null.
				ret = new LevelData(typemap, figures, new ArrayList<PlacedShape>());
				if(!LevelCache.isPlayable(ret)) {
					ret = LevelCache.getLevel();
				}
			}
			
		}
		
		
		return ret;
	}
	
	/**
	 * Fields in order are x, y, c, then the x*y tile names row by row, then for each figure its
	 * ball name, point count and x,y pairs, then an optional placement count followed by each
	 * placement key ending in '^'. Every number and name is followed by a comma. For level one the
	 * string starts "3,3,2,LEVEL_0,LEVEL_0,SHADOW,". An empty grid makes grid.get(0) throw.
	 */
	public static String encodeLevel(LevelData level) {
		String ret = "";
		int x, y, c;
		ArrayList<ArrayList<TileType>> grid = level.getGrid();
		ArrayList<Figure> figures = level.getShapes();
	
		x = grid.size();
		y = grid.get(0).size();
		c = figures.size();
	
		ret += x + ",";
		ret += y + ",";
		ret += c + ",";
	
		for(int i = 0; i < x; i++) {
			for(int j = 0; j < y; j++) {
				ret += grid.get(i).get(j).name() + ",";
			}
		}
		
		for(int i = 0; i < c; i++) {
			Figure fig = figures.get(i);
	
			Vector<Point> points = fig.getPointList();
			ret += fig.getBall().name() + ",";
			ret += points.size() + ",";
	
			for(int j = 0; j < points.size(); j++) {
				// Each point is written as getX then getY, and decodeLevel passes them to new
				// Point in the same order.
				ret += points.get(j).getX() + ",";
				ret += points.get(j).getY() + ",";
			}
		}
		
		// With null placements the section is left out entirely, and decodeLevel then finds no
		// further comma and keeps placements null.
		if(level.getPlacements() != null) {
			ret += level.getPlacements().size() + ",";
			
			for(int i = 0; i < level.getPlacements().size(); i++) {
				ret += level.getPlacements().get(i).toKey() + "^";
			}
		}
		
		return ret;
	}
	
	public static LevelData decodeLevel(String str) {
		try {
			int x, y, c, pointsize, row, col;
			
			// Each field is read up to the next comma and the string is then cut past it. If a
			// comma is missing, indexOf returns -1 and substring throws, which the outer catch
			// turns into a null result.
			x = Integer.parseInt(str.substring(0, str.indexOf(",")));
			str = str.substring(str.indexOf(",") + 1);
			y = Integer.parseInt(str.substring(0, str.indexOf(",")));
			str = str.substring(str.indexOf(",") + 1);
			c = Integer.parseInt(str.substring(0, str.indexOf(",")));
			str = str.substring(str.indexOf(",") + 1);
			TileType type;
			
			ArrayList<ArrayList<TileType>> typemap = null;
			ArrayList<Figure> figures = null;
			
			if(x != -1) {
				typemap = new ArrayList<ArrayList<TileType>>();
				figures = new ArrayList<Figure>();
			} else {
				return null;
			}
			
			//tile types, strings
			for(int i = 0; i < x; i++) {
				ArrayList<TileType> row2 = new ArrayList<TileType>(y);
				for(int j = 0; j < y; j++) {
					type = TileType.fromName(str.substring(0, str.indexOf(",")));
					str = str.substring(str.indexOf(",") + 1);
					row2.add(type);
				}
				typemap.add(row2);
			}
	
			//playable figures, figures
			for(int i = 0; i < c; i++) {
				RandomFigure fig = new RandomFigure();
		
				Vector<Point> points = new Vector<Point>();		
		
				TileType ball = TileType.fromName(str.substring(0, str.indexOf(",")));
				str = str.substring(str.indexOf(",") + 1);
				fig.setOverrideBall(ball);
		
				pointsize = Integer.parseInt(str.substring(0, str.indexOf(",")));
				str = str.substring(str.indexOf(",") + 1);
				
				for(int j = 0; j < pointsize; j++) {
					row = Integer.parseInt(str.substring(0, str.indexOf(",")));
					str = str.substring(str.indexOf(",") + 1);
					col = Integer.parseInt(str.substring(0, str.indexOf(",")));
					str = str.substring(str.indexOf(",") + 1);
					points.add(new Point(row, col));
				}
		
				fig.setPoints(points);
				figures.add(fig);
			}
			
			
			//LEVEL PLACEMENTS
			ArrayList<PlacedShape> placements = null;
			// The placement section is optional, so a string that ends after the figures still
			// decodes, with null placements.
			int comma = str.indexOf(",");
			
			if(comma != -1) {
				// This nested try means a bad placement section only nulls the placements and
				// keeps the grid and figures already read.
				try {
					int placementCount = Integer.parseInt(str.substring(0, str.indexOf(",")));
					str = str.substring(str.indexOf(",") + 1);
					
					placements = new ArrayList<PlacedShape>();
					PlacedShape shape;
					for(int i = 0; i < placementCount; i++) {
						// Each placement runs up to its '^' terminator and is rebuilt by
						// PlacedShape.parse.
						shape = PlacedShape.parse(str.substring(0, str.indexOf("^")));
						str = str.substring(str.indexOf("^") + 1);
						placements.add(shape);
					}										
				} catch(Exception ex) {
					ex.printStackTrace();
					placements = null;
				}
			}
			
			LevelData tempLevel = new LevelData(typemap, figures, placements);
			// A level that parses but fails isPlayable is reported as null, the same result as a
			// string that fails to parse.
			if(LevelCache.isPlayable(tempLevel)) {
				return tempLevel;
			} else {
				return null;
			}
		} catch(Exception ex) {
			//any parsing error signals the level string was bad.
		}

		// Reached only when the outer catch has swallowed a parse error.
		return null;
	}
}
