/*
 * Holds an indexed polygon mesh: base vertex coordinates, faces given as lists of vertex indices,
 * and per-face fill, intensity and tag values. A mesh is built empty and then filled with
 * addVertex, findOrAddVertex and addFace, or it is decoded from a binary array or a text-coded
 * stream, or it is merged from other models. Rotation, scale, shear and translation are kept as
 * parameters. Setters mark updateState, and on the next applyTransforms the base vertices are
 * copied into the current arrays, transformed, and used to rebuild bounds, normals and lighting.
 * projectVertices then culls the model and projects it relative to a camera, and two static
 * helpers build a signed decode table and draw perspective-corrected texture spans.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Capacity is fixed when the arrays are allocated. vertexCount and faceCount grow up to
 * maxVertices and maxFaces, and the add methods return -1 once full instead of growing the arrays.
 */
final class Model {
  /**
   * Creates an empty mesh with room for the given counts, to be filled later through addVertex or
   * findOrAddVertex and addFace. Every constructor starts from the same defaults, including
   * updateState 1, so the first applyTransforms does a full recompute.
   */
  Model(int vertices, int faces) {
    lightAmbience = 32;
    key = 0;
    marked = false;
    updateState = 1;
    lightDiffuse = 512;
    sharedVertices = false;
    maxExtent = 12345678;
    unlit = false;
    lightDirectionY = 155;
    lightDirectionZ = 95;
    index = -1;
    noBounds = false;
    noProjection = false;
    lightDirectionMagnitude = 256;
    skipFaceAttributes = false;
    lightDirectionX = 180;
    magic = 12345678;
    this.visible = true;
    selected = false;

    try {
      allocateArrays(21141, vertices, faces);

      // Each face starts with a one-element origin holding its own index, which mergeModels later
      // copies or prefixes with a source model index.
      faceOrigin = new int[faces][1];
      for(int face = 0; face < faces; ++face)
        faceOrigin[face][0] = face;

    } catch(RuntimeException e) {
      throw ErrorWrapper.wrap(e, "u.<init>(" + vertices + ',' + faces + ')');
    }
  }

  /**
   * Empty mesh with explicit feature switches that decide which optional arrays exist and whether
   * the transformed arrays alias the base ones.
   */
  Model(int vertices, int faces, boolean shareVertices, boolean skipBounds, boolean noLighting, boolean skipAttributes, boolean skipProjection) {
    lightAmbience = 32;
    key = 0;
    marked = false;
    updateState = 1;
    lightDiffuse = 512;
    sharedVertices = false;
    maxExtent = 12345678;
    unlit = false;
    lightDirectionY = 155;
    lightDirectionZ = 95;
    index = -1;
    noBounds = false;
    noProjection = false;
    lightDirectionMagnitude = 256;
    skipFaceAttributes = false;
    lightDirectionX = 180;
    magic = 12345678;
    this.visible = true;
    selected = false;
    try{
      // The switches must be stored before allocateArrays, because it reads them to decide which
      // arrays to allocate.
      noBounds = skipBounds;
      noProjection = skipProjection;
      unlit = noLighting;
      sharedVertices = shareVertices;
      skipFaceAttributes = skipAttributes;
      allocateArrays(21141, vertices, faces);
    }catch(RuntimeException e) {
      throw ErrorWrapper.wrap(e, "u.<init>(" + vertices + ',' + faces + ',' + shareVertices + ',' + skipBounds + ',' + noLighting + ',' + skipAttributes + ',' + skipProjection + ')');
    }

  }

  /**
   * Decodes a binary mesh starting at offset. The layout is two unsigned 16-bit counts, then every
   * X, every Y and every Z as signed shorts, one corner-count byte per face, back fills, front
   * fills, one shading byte per face, and last each face's vertex indices. The check argument
   * appears only in the error message.
   */
  Model(byte[] data, int offset, boolean check) {
    lightAmbience = 32;
    key = 0;
    marked = false;
    updateState = 1;
    lightDiffuse = 512;
    sharedVertices = false;
    maxExtent = 12345678;
    unlit = false;
    lightDirectionY = 155;
    lightDirectionZ = 95;
    index = -1;
    noBounds = false;
    noProjection = false;
    lightDirectionMagnitude = 256;
    skipFaceAttributes = false;
    lightDirectionX = 180;
    magic = 12345678;
    this.visible = true;
    selected = false;
    try {
      int vertices = DataUtil.readUnsignedShort(data, offset, 40);
      offset += 2;
      int faces = DataUtil.readUnsignedShort(data, offset, -108);
      allocateArrays(21141, vertices, faces);
      offset += 2;
      faceOrigin = new int[faces][1];
      for(int v = 0; v < vertices; ++v){
        vertexX[v] = Utility.readSignedShort(offset, data, (byte)-30);
        offset += 2;
      }

      for(int v = 0; v < vertices; ++v) {
        vertexY[v] = Utility.readSignedShort(offset, data, (byte)-100);
        offset += 2;
      }

      for(int v = 0; v < vertices; ++v) {
        vertexZ[v] = Utility.readSignedShort(offset, data, (byte)-76);
        offset += 2;
      }

      // The coordinates were written straight into the arrays instead of through addVertex, and
      // allocateArrays had reset the count to 0, so it is set by hand here.
      vertexCount = vertices;

      for(int face = 0; face < faces; ++face){
        faceVertexCount[face] = BitMask.bitAnd(255, data[offset++]);
      }

      for(int face = 0; face < faces; ++face){
        faceFillBack[face] = Utility.readSignedShort(offset, data, (byte)-13);
        // A stored 32767 becomes the magic value, here and for front fills below.
        if(faceFillBack[face] == 32767)
          faceFillBack[face] = magic;
        offset += 2;
      }

      for(int face = 0; face < faces; ++face) {
        faceFillFront[face] = Utility.readSignedShort(offset, data, (byte)-39);
        if(faceFillFront[face] == 32767)
          faceFillFront[face] = magic;

        offset += 2;
      }

      for(int face = 0; face < faces; ++face) {
        // A nonzero shading byte marks the face smooth with magic. With a nonzero
        // client.modelFlag, every face gets 0 and is lit flat instead.
        if((0xff & data[offset++]) != 0) {
          faceIntensity[face] = magic;
          if(client.modelFlag != 0)
            faceIntensity[face] = 0;
        }else
          faceIntensity[face] = 0;
      }

      for(int face = 0; face < faces; ++face) {
        faceVertices[face] = new int[faceVertexCount[face]];
        for(int n = 0; n < faceVertexCount[face]; ++n) {
          // large models store vertex indices as shorts, small ones as bytes
          if(vertices >= 256) {
            faceVertices[face][n] = DataUtil.readUnsignedShort(data, offset, -122);
            offset += 2;
          } else
            faceVertices[face][n] = BitMask.bitAnd(data[offset++], 255);
        }
      }

      updateState = 1;
      // faceCount is set only after every face's arrays are filled.
      faceCount = faces;
    }catch(RuntimeException e) {
      throw ErrorWrapper.wrap(e, "u.<init>(" + (data != null ? "{...}" : "null") + ',' + offset + ',' + check + ')');
    }
  }

  /**
   * Loads a text-coded mesh by name through Resources.openStream. Each value is three characters
   * decoded by readBase64 at the shared readPosition cursor. On IOException the counts are zeroed
   * and the constructor returns without allocating any arrays.
   */
  Model(String name) {
    lightAmbience = 32;
    key = 0;
    marked = false;
    updateState = 1;
    lightDiffuse = 512;
    sharedVertices = false;
    maxExtent = 12345678;
    unlit = false;
    lightDirectionY = 155;
    lightDirectionZ = 95;
    index = -1;
    noBounds = false;
    noProjection = false;
    lightDirectionMagnitude = 256;
    skipFaceAttributes = false;
    lightDirectionX = 180;
    magic = 12345678;
    this.visible = true;
    selected = false;
    try{
      byte[] data = null;
      try (InputStream in = Resources.openStream(193, name)) {
        byte[] header = new byte[3];

        DataInputStream is = new DataInputStream(in);
        // The three-byte header holds the body length in the same base64 encoding. readPosition is
        // reset before reading the body, because readBase64 consumes the header with the same
        // cursor.
        readPosition = 0;
        int ptr = 0;
        // Reading loops until the whole header is in, since a single read may return fewer bytes
        // than requested.
        while(ptr < 3) {
          ptr += is.read(header, ptr, 3 - ptr);
        }
        int length = readBase64((byte)35, header);
        ptr = 0;
        readPosition = 0;
        data = new byte[length];
        while(ptr < length) {
          ptr += is.read(data, ptr, length - ptr);
        }
        is.close();
      }catch(IOException e) {
        faceCount = 0;
        vertexCount = 0;
        return;
      }
      int vertices = readBase64((byte)110, data);
      int faces = readBase64((byte)98, data);
      allocateArrays(21141, vertices, faces);
      faceOrigin = new int[faces][];
      // Each vertex is stored as X, Y, Z. The Z value is read inside the argument list of
      // findOrAddVertex, after X and Y have been read into locals.
      for(int i = 0; i < vertices; ++i) {
        int vx = readBase64((byte)105, data);
        int vy = readBase64((byte)57, data);
        findOrAddVertex(readBase64((byte)49, data), vy, (byte)-116, vx);
      }

      for(int i = 0; i < faces; ++i) {
        int count = readBase64((byte)69, data);
        int backFill = readBase64((byte)62, data);
        int frontFill = readBase64((byte)79, data);
        int originCount = readBase64((byte)102, data);
        // These two settings are read for every face and overwritten each time, so the values from
        // the last face remain.
        lightDiffuse = readBase64((byte)31, data);
        lightAmbience = readBase64((byte)59, data);
        int gouraud = readBase64((byte)43, data);

        int[] indexes = new int[count];
        for(int n = 0; n < count; ++n)
          indexes[n] = readBase64((byte)61, data);
        int[] origin = new int[originCount];
        for(int n = 0; n < originCount; ++n)
          origin[n] = readBase64((byte)112, data);
        int added = addFace(count, (byte)-71, indexes, frontFill, backFill);
        faceOrigin[i] = origin;
        // A gouraud value of 0 makes the face flat (intensity 0), and any other value makes it
        // smooth (magic). A nonzero client.modelFlag turns the flat case into smooth.
        if(gouraud == 0) {
          faceIntensity[added] = 0;
          if(client.modelFlag != 0)
            faceIntensity[added] = magic;
        } else {
          faceIntensity[added] = magic;
        }
      }

      updateState = 1;

    }catch(RuntimeException e) {
      throw ErrorWrapper.wrap(e, "u.<init>(" + (name != null ? "{...}" : "null") + ')');
    }
  }

  /**
   * Merges the first count entries of models under the given switches without keeping faceOrigin.
   * As in the seven-argument constructor, the switches are set before mergeModels allocates, and
   * noProjection stays false.
   */
  private Model(Model[] models, int count, boolean shareVertices, boolean skipBounds, boolean noLighting, boolean skipAttributes) {
    lightAmbience = 32;
    key = 0;
    marked = false;
    updateState = 1;
    lightDiffuse = 512;
    sharedVertices = false;
    maxExtent = 12345678;
    unlit = false;
    lightDirectionY = 155;
    lightDirectionZ = 95;
    index = -1;
    noBounds = false;
    noProjection = false;
    lightDirectionMagnitude = 256;
    skipFaceAttributes = false;
    lightDirectionX = 180;
    magic = 12345678;
    this.visible = true;
    selected = false;
    try{
      unlit = noLighting;
      skipFaceAttributes = skipAttributes;
      noBounds = skipBounds;
      sharedVertices = shareVertices;
      mergeModels(127, models, false, count);
    }catch(RuntimeException e) {
      throw ErrorWrapper.wrap(e, "u.<init>(" + (models != null ? "{...}" : "null") + ',' + count + ',' + shareVertices + ',' + skipBounds + ',' + noLighting + ',' + skipAttributes + ')');
    }
  }


  /**
   * Merges the first count models with default switches and keepOrigin true. copyModel uses this
   * form to duplicate a single model.
   */
  private Model(Model[] models, int count) {
    lightAmbience = 32;
    key = 0;
    marked = false;
    updateState = 1;
    lightDiffuse = 512;
    sharedVertices = false;
    maxExtent = 12345678;
    unlit = false;
    lightDirectionY = 155;
    lightDirectionZ = 95;
    index = -1;
    noBounds = false;
    noProjection = false;
    lightDirectionMagnitude = 256;
    skipFaceAttributes = false;
    lightDirectionX = 180;
    magic = 12345678;
    this.visible = true;
    selected = false;
    try{
      mergeModels(123, models, true, count);
    }catch(RuntimeException e) {
      throw ErrorWrapper.wrap(e, "u.<init>(" + (models != null ? "{...}" : "null") + ',' + count + ')');
    }
  }

  /**
   * Appends one face of this model to target. Each corner's base coordinates are looked up or
   * added in target through findOrAddVertex, so corners at equal coordinates share one target
   * vertex. Only positions start through count-1 of the new index array are filled, and split
   * passes 0. The fills, intensity, cache value and tag follow. Attributes are copied only when
   * both models allocated faceAttributes.
   */
  private final void copyFaceGroup(int[] vertexIndices, int face, int count, Model target, int start) {
    try {
      copyFaceGroupCount++;
      int[] indexes = new int[count];
      int idx = start;
      while(idx < count) {
        // findOrAddVertex takes (z, y, check, x), which is why the coordinates appear in reverse
        // order.
        int added = indexes[idx] = target.findOrAddVertex(vertexZ[vertexIndices[idx]], vertexY[vertexIndices[idx]], (byte)-76, vertexX[vertexIndices[idx]]);
        // The intensity and ambience of the source vertex overwrite any earlier value on a merged
        // target vertex.
        target.vertexIntensity[added] = vertexIntensity[vertexIndices[idx]];
        target.vertexAmbience[added] = vertexAmbience[vertexIndices[idx]];
        ++idx;
      }
      int newFace = target.addFace(count, (byte)-66, indexes, faceFillFront[face], faceFillBack[face]);
      if(!target.skipFaceAttributes && !this.skipFaceAttributes)
        target.faceAttributes[newFace] = faceAttributes[face];
      target.faceIntensity[newFace] = faceIntensity[face];
      target.faceCache[newFace] = faceCache[face];
      target.faceTag[newFace] = faceTag[face];
    } catch(RuntimeException e) {
      throw ErrorWrapper.wrap(e, "u.C(" + (vertexIndices != null ? "{...}" : "null") + ',' + face + ',' + count + ',' + (target != null ? "{...}" : "null") + ',' + start + ')');
    }
  }

  /**
   * Rebuilds the per-face and whole-model axis-aligned boxes from the current, transformed
   * vertices. The model bounds start at ±999999 and are narrowed face by face. maxExtent ends as
   * the widest span of any single face along any one axis. Per-face boxes are written only when
   * noBounds is false, since those arrays are null otherwise. applyTransforms passes 13393876.
   */
  private final void computeBounds(int check) {
    try{
      computeBoundsCount++;
      if(check != 13393876)
        copyState(61, null);
      maxZ = -999999;
      maxY = -999999;
      maxX = -999999;
      maxExtent = -999999;
      minZ = 999999;
      minY = 999999;
      minX = 999999;
      for(int face = 0; face < faceCount; ++face) {
        int[] indexes = faceVertices[face];
        int first = indexes[0];
        int count = faceVertexCount[face];
        int lowY = currentY[first];
        int highY = lowY;
        int lowX = currentX[first];
        int highX = lowX;
        int lowZ = currentZ[first];
        int highZ = lowZ;
        for(int n = 0; n < count; ++n) {
          int vertex = indexes[n];
          if(lowZ > currentZ[vertex])
            lowZ = currentZ[vertex];
          else if(currentZ[vertex] > highZ)
            highZ = currentZ[vertex];

          if(lowX > currentX[vertex])
            lowX = currentX[vertex];
          else if(highX < currentX[vertex])
            highX = currentX[vertex];

          if(currentY[vertex] < lowY)
            lowY = currentY[vertex];
          else if(highY < currentY[vertex])
            highY = currentY[vertex];
        }
        if(!noBounds) {
          faceMinX[face] = lowX;
          faceMaxX[face] = highX;
          faceMinY[face] = lowY;
          faceMaxY[face] = highY;
          faceMinZ[face] = lowZ;
          faceMaxZ[face] = highZ;
        }
        // Example: a face spanning X from -10 to 30 has an X span of 40, which raises maxExtent to
        // 40 if it was lower.
        if(maxExtent < highX - lowX)
          maxExtent = highX - lowX;
        if(highY - lowY > maxExtent)
          maxExtent = highY - lowY;
        if(minY > lowY)
          minY = lowY;
        if(minX > lowX)
          minX = lowX;
        if(highX > maxX)
          maxX = highX;
        if(highZ - lowZ > maxExtent)
          maxExtent = highZ - lowZ;
        if(minZ > lowZ)
          minZ = lowZ;
        if(maxZ < highZ)
          maxZ = highZ;
        if(highY > maxY)
          maxY = highY;
      }
    }catch(RuntimeException e) {
      throw ErrorWrapper.wrap(e, "u.M(" + check + ')');
    }
  }

  /**
   * Decodes one three-character value at readPosition and advances the cursor by three. Each
   * character maps through Tables.lookup, the three digits combine in base 64 with the most
   * significant first, and 131072 is subtracted so negative values can be stored. Example: digits
   * 32, 0, 5 give 32*4096 + 5 - 131072 = 5. A decoded 123456 becomes magic.
   */
  private final int readBase64(byte check, byte[] data) {
    try {
      if(check < 29)
        copyFaceGroup(null, 123, -49, null, 71);
      // line breaks between values are skipped
      while(data[readPosition] == 10 || data[readPosition] == 13)
        readPosition++;
      readBase64Count++;
      int high = Tables.lookup[data[readPosition++] & 0xff];
      int mid = Tables.lookup[data[readPosition++] & 0xff];
      int value = Tables.lookup[0xff & data[readPosition++]] + 64 * mid + (high * 4096 - 131072);
      if(value == 123456)
        value = magic;
      return value;
    }catch(RuntimeException e) {
      throw ErrorWrapper.wrap(e, "u.E(" + check + ',' + (data != null ? "{...}" : "null") + ')');
    }
  }


  /**
   * Appends a vertex without looking for an existing one, taking arguments in the order z, x, y.
   * Returns the new index, or -1 once maxVertices is reached.
   */
  final int addVertex(int z, int x, int y, byte check) {
    try {
      if(check != -52)
        return 59;
      addVertexCount++;
      if(vertexCount >= maxVertices)
        return -1;
      vertexX[vertexCount] = x;
      vertexY[vertexCount] = y;
      vertexZ[vertexCount] = z;
      return vertexCount++;
    }catch(RuntimeException e) {
      throw ErrorWrapper.wrap(e, "u.N(" + z + ',' + x + ',' + y + ',' + check + ')');
    }
  }

  /**
   * Replaces the light direction, recomputes its integer length, and relights every face and
   * vertex through computeLighting. An unlit model is left unchanged. Example: (95, 155, 180)
   * gives sqrt(65450), truncated to 255.
   */
  final void setLightDirection(int dirZ, int dirY, int dirX, int check) {
    try {
      setLightDirectionCount++;
      if(unlit)
        return;
      lightDirectionZ = dirZ;
      lightDirectionY = dirY;
      lightDirectionX = dirX;
      if(check < 4)
        normalY = null;
      // The magnitude is the integer length of the light vector and feeds lightScale in
      // computeLighting.
      lightDirectionMagnitude = (int)Math.sqrt(dirZ * dirZ + (dirY * dirY + dirX * dirX));
      computeLighting(-30140);
    }catch(RuntimeException e) {
      throw ErrorWrapper.wrap(e, "u.JA(" + dirZ + ',' + dirY + ',' + dirX + ',' + check + ')');
    }
  }

  /**
   * Only the counts shrink. The arrays keep their contents and capacity, so later adds overwrite
   * the dropped entries.
   */
  final void removeLast(boolean check, int faces, int vertices) {
    try {
      // The face count is reduced even when check is false. The clamping to zero happens only when
      // check is true.
      faceCount -= faces;
      if(!check)
        return;

      removeLastCount++;
      vertexCount -= vertices;
      if(faceCount < 0)
        faceCount = 0;
      if(vertexCount < 0)
        vertexCount = 0;
    }catch(RuntimeException e) {
      throw ErrorWrapper.wrap(e, "u.AA(" + check + ',' + faces + ',' + vertices + ')');
    }
  }

  /**
   * Maps the settings to internal values. Diffuse 40 gives 1152 - 640 = 512 and ambience 56 gives
   * 256 - 224 = 32, which are the constructor defaults. Unless the model is unlit, every face is
   * then marked smooth (magic) or flat (0) from gouraud, and a nonzero client.modelFlag turns flat
   * into smooth.
   */
  final void setLighting(int dirY, boolean gouraud, int diffuse, int dirZ, int ambience, int dirX, int check) {
    try{
      lightDiffuse = 1152 - diffuse * 16;
      lightAmbience = 256 - 4 * ambience;
      setLightingCount++;
      if(unlit)
        return;
      for(int face = 0; face < faceCount; face++) {
        if(gouraud)
          faceIntensity[face] = magic;
        else {
          faceIntensity[face] = 0;
          if(client.modelFlag != 0)
            faceIntensity[face] = magic;
        }
      }

      lightDirectionZ = dirZ;
      // Only Z has been stored so far. Y, X, the magnitude and the lighting update only when check
      // is 4032.
      if(check != 4032)
        return;
      lightDirectionY = dirY;
      lightDirectionX = dirX;
      lightDirectionMagnitude = (int)Math.sqrt(dirY*dirY + dirX*dirX + dirZ*dirZ);
      computeLighting(-30140);
    }catch(RuntimeException e) {
      throw ErrorWrapper.wrap(e, "u.Q(" + dirY + ',' + gouraud + ',' + diffuse + ',' + dirZ + ',' + ambience + ',' + dirX + ',' + check + ')');
    }
  }

  /**
   * Computes each face normal as the cross product of the edges from its first corner to its
   * second and third corners, so every face needs at least three corners. The normal is scaled so
   * that a unit normal has length near 256, faceCache is cleared to -1, and the model is relit.
   * The work is skipped only when the model is both unlit and without bounds, the same case in
   * which allocateArrays leaves the normal arrays null.
   */
  private final void computeFaceNormals(byte check) {
    try{
      computeFaceNormalsCount++;
      if(unlit && noBounds)
        return;
      for(int face = 0; face < faceCount; ++face) {
        final int[] indexes = faceVertices[face];
        int baseX = currentX[indexes[0]];
        int baseY = currentY[indexes[0]];
        int baseZ = currentZ[indexes[0]];
        int deltaX1 = currentX[indexes[1]] - baseX;
        int deltaY1 = currentY[indexes[1]] - baseY;
        int deltaZ1 = currentZ[indexes[1]] - baseZ;
        int deltaX2 = currentX[indexes[2]] - baseX;
        int deltaY2 = currentY[indexes[2]] - baseY;
        int deltaZ2 = currentZ[indexes[2]] - baseZ;

        int normX = deltaY1 * deltaZ2 - deltaY2 * deltaZ1;
        int normY = deltaZ1 * deltaX2 - deltaX1 * deltaZ2;
        int normZ = deltaY2 * deltaX1 - deltaX2 * deltaY1;
        // keep the components small enough for the squared length to fit an int
        while(normX > 8192 || normY > 8192 || normZ > 8192 || normX < -8192 || normY < -8192 || normZ < -8192) {
          normZ >>= 1;
          normX >>= 1;
          normY >>= 1;
        }

        // Example: edges (0,1,0) and (0,0,1) give the normal (1,0,0) and length 256, so normalX
        // becomes 65536 / 256 = 256. A degenerate face yields length 0, which is raised to 1
        // below.
        int length = (int)(256.0 * Math.sqrt(normZ*normZ + normX*normX + normY*normY));

        if(length <= 0)
          length = 1;

        normalX[face] = normX * 65536 / length;
        normalY[face] = 65536 * normY / length;
        normalZ[face] = normZ * 65535 / length;
        faceCache[face] = -1;

      }

      if(check >= -110)
        minZ = -89;

      computeLighting(-30140);
    }catch(RuntimeException e) {
      throw ErrorWrapper.wrap(e, "u.G(" + check + ')');
    }
  }

  private final void computeLighting(int check) {
    try{

      if(check != -30140)
        sharedVertices = false;
      computeLightingCount++;
      if(unlit)
        return;
      // Example with the defaults: a face normal (256, 0, 0) gets flat intensity 180 * 256 / 512 =
      // 90.
      int lightScale = lightDiffuse * lightDirectionMagnitude >> 8;
      for(int face = 0; face < faceCount; ++face) {
        // Faces whose intensity equals magic are smooth-shaded and keep the marker. Every other
        // face gets a flat intensity: the dot product of its normal with the light direction,
        // divided by lightScale. With the defaults, lightScale is 512 * 256 >> 8 = 512. A
        // lightScale of 0 throws, and the exception is wrapped.
        if(magic != faceIntensity[face])
          faceIntensity[face] = (lightDirectionX * normalX[face] + normalY[face] * lightDirectionY + lightDirectionZ * normalZ[face]) / lightScale;
      }

      // The accumulators are allocated fresh on every call. Vertices that no smooth face touches
      // keep their previous vertexIntensity.
      int[] sumX = new int[vertexCount];
      int[] sumY = new int[vertexCount];
      int[] sumZ = new int[vertexCount];

      int[] smoothFaces = new int[vertexCount];

      for(int i = 0; i < vertexCount; ++i) {
        sumX[i] = 0; sumY[i] = 0; sumZ[i] = 0;
        smoothFaces[i] = 0;
      }

      // Smooth-shaded faces add their normal to each of their vertices. A vertex shared by three
      // such faces is divided by 3 * lightScale below, which averages the normals.
      int idx = 0;
      while(idx < faceCount) {
        if(magic == faceIntensity[idx]) {
          int n = 0;
          while(n < faceVertexCount[idx]) {
            int vertex = faceVertices[idx][n];
            sumX[vertex] += normalX[idx];
            sumY[vertex] += normalY[idx];
            sumZ[vertex] += normalZ[idx];
            smoothFaces[vertex]++;
            n++;
          }
        }
        idx++;
      }

      idx = 0;
      while(idx < vertexCount) {
        if(smoothFaces[idx] > 0)
          vertexIntensity[idx] = (lightDirectionZ * sumZ[idx] + (sumX[idx] * lightDirectionX + lightDirectionY * sumY[idx])) / (smoothFaces[idx] * lightScale);
        idx++;
      }
    }catch(RuntimeException e) {
      throw ErrorWrapper.wrap(e, "u.V(" + check + ')');
    }
  }


  /**
   * Returns a merged duplicate built through the keepOrigin constructor, so every face of this
   * model must have a faceOrigin entry. The merge bakes this model's pending transform into its
   * own base vertices first. marked and key are copied, while index, visible and selected take the
   * constructor defaults.
   */
  final Model copyModel(int check) {
    try {
      copyModelCount++;
      Model[] sources = new Model[1];
      sources[0] = this;
      Model copy = new Model(sources, 1);
      if(check != 19874)
        rotationX = 59;
      copy.marked = marked;
      copy.key = key;
      return copy;
    }catch(RuntimeException e) {
      throw ErrorWrapper.wrap(e, "u.BA(" + check + ')');
    }
  }


  /**
   * Sets an absolute translation and flags a full recompute for the next applyTransforms.
   */
  final void setTranslation(int x, int z, int check, int y) {
    try {
      this.translateY = y;
      translateX = x;
      setTranslationCount++;
      if(check <= 40)
        allocateProjection(-92);
      translateZ = z;
      updateTransformState((byte)-117);
      updateState = 1;
    }catch(RuntimeException e) {
      throw ErrorWrapper.wrap(e, "u.R(" + x + ',' + z + ',' + check + ',' + y + ')');
    }
  }

  /**
   * Like copyModel, but with explicit switches and without faceOrigin. Only key is carried over.
   */
  final Model copyShared(boolean noLighting, byte check, boolean shareVertices, boolean skipBounds, boolean skipAttributes) {
    try {
      copySharedCount++;
      Model[] sources = new Model[1];
      if(check != -12)
        return null;
      sources[0] = this;
      Model copy = new Model(sources, 1, shareVertices, skipBounds, noLighting, skipAttributes);
      copy.key = key;
      return copy;
    }catch(RuntimeException e) {
      throw ErrorWrapper.wrap(e, "u.IA(" + noLighting + ',' + check + ',' + shareVertices + ',' + skipBounds + ',' + skipAttributes + ')');
    }
  }

  /**
   * The ambience is truncated to a byte when stored.
   */
  final void setVertexAmbience(int ambience, int vertex, int check) {
    try{
      if(check > -25)
        return;
      vertexAmbience[vertex] = (byte)ambience;
      setVertexAmbienceCount++;
    }catch(RuntimeException e) {
      throw ErrorWrapper.wrap(e, "u.I(" + ambience + ',' + vertex + ',' + check + ')');
    }
  }

  /**
   * Copies rotation and translation from other, but not scale or shear. It then recomputes
   * transformState and flags a full recompute.
   */
  final void copyState(int check, Model other) {
    try{
      rotationX = other.rotationX;
      rotationZ = other.rotationZ;
      translateY = other.translateY;
      translateX = other.translateX;
      copyStateCount++;
      rotationY = other.rotationY;
      translateZ = other.translateZ;
      updateTransformState((byte)-119);
      if(check <= 27)
        lightDirectionY = -23;
      updateState = 1;
    }catch(RuntimeException e) {
      throw ErrorWrapper.wrap(e, "u.O(" + check + ',' + (other != null ? "{...}" : "null") + ')');
    }
  }

  /**
   * Returns the index of the first vertex whose base coordinates match exactly, and adds a vertex
   * only when none matches. The search is linear, so adding n vertices this way costs time
   * quadratic in n. Returns -1 when the model is full.
   */
  final int findOrAddVertex(int z, int y, byte check, int x) {
    try {
      findOrAddVertexCount++;
      if(check > -66)
        return -46;

      for(int i = 0; i < vertexCount; ++i) {
        if(x == vertexX[i] && vertexY[i] == y && z == vertexZ[i])
          return i;
      }

      if(vertexCount >= maxVertices)
        return -1;
      vertexX[vertexCount] = x;
      vertexY[vertexCount] = y;
      vertexZ[vertexCount] = z;
      return vertexCount++;
    }catch(RuntimeException e) {
      throw ErrorWrapper.wrap(e, "u.FA(" + z + ',' + y + ',' + check + ',' + x + ')');
    }
  }

  /**
   * Calls applyTransforms so the current vertices and bounds are fresh. If the model's box lies
   * wholly outside any clip limit, visible becomes false and nothing is projected. Otherwise every
   * vertex is moved into camera space, rotated, and projected.
   */
  final void projectVertices(int shift, int yaw, int cameraY, int pitch, int cameraZ, int roll, int nearZ, int check, int cameraX) {
    try {
      projectVerticesCount++;
      applyTransforms(-122);
      if(ClipFar.limit < minZ || ClipNear.limit > maxZ || minX > ClipRight.limit || maxX < Resources.clipLeft || minY > ClipBottom.limit || maxY < Utility.clipTop) {
        this.visible = false;
        return;
      }
      this.visible = true;
      int rollSin = 0;
      int rollCos = 0;
      int pitchSin = 0;
      int pitchCos = 0;
      if(check != -4699)
        return;
      int yawSin = 0;
      // Each angle indexes trigTable directly for the sine and at +1024 for the cosine. A zero
      // angle skips its rotation.
      if(roll != 0) {
        rollCos = Tables.trigTable[roll + 1024];
        rollSin = Tables.trigTable[roll];
      }
      int yawCos = 0;
      if(pitch != 0) {
        pitchSin = Tables.trigTable[pitch];
        pitchCos = Tables.trigTable[1024 + pitch];
      }
      if(yaw != 0) {
        yawCos = Tables.trigTable[1024 + yaw];
        yawSin = Tables.trigTable[yaw];
      }
      for(int v = 0; v < vertexCount; ++v) {
        int vx = currentX[v] - cameraX;
        int vy = currentY[v] - cameraY;
        // Java uses only the low five bits of a shift distance, so every shift in this loop is by
        // 15. The rotations run in the order roll in the X-Y plane, then yaw in X-Z, then pitch in
        // Y-Z.
        if(roll != 0) {
          int rotated = vx*rollCos + rollSin*vy >> -1049904625;
          vy = vy*rollCos - rollSin*vx >> -951145713;
          vx = rotated;
        }
        int vz = currentZ[v] - cameraZ;
        if(yaw != 0) {
          int rotated = vx*yawCos + yawSin*vz >> -413988049;
          vz = yawCos*vz - yawSin*vx >> 84209519;
          vx = rotated;
        }
        if(pitch != 0) {
          int rotated = pitchCos*vy - vz*pitchSin >> 2023635407;
          vz = vz*pitchCos + vy*pitchSin >> 870730191;
          vy = rotated;
        }
        // Vertices with vz >= nearZ are divided by depth, and nearer ones keep the undivided
        // shifted value. With a nonzero client.modelFlag, X is always divided and Y never is.
        // Example: vx 100, shift 9 and vz 400 give 51200 / 400 = 128.
        if(vz < nearZ) {
          projectedX[v] = vx << shift;
          if(client.modelFlag != 0)
            projectedX[v] = (vx << shift) / vz;

        }else{
          projectedX[v] = (vx << shift) / vz;
        }
        if(vz >= nearZ) {
          projectedY[v] = (vy << shift) / vz;
          if(client.modelFlag != 0)
            projectedY[v] = vy << shift;

        }else{
          projectedY[v] = vy << shift;
        }
        viewX[v] = vx;
        viewY[v] = vy;
        viewZ[v] = vz;
      }
    }catch(RuntimeException e) {
      throw ErrorWrapper.wrap(e, "u.A(" + shift + ',' + yaw + ',' + cameraY + ',' + pitch + ',' + cameraZ + ',' + roll + ',' + nearZ + ',' + check + ',' + cameraX + ')');
    }
  }

  /**
   * Adds to the angles and wraps them into 0..255. Addition binds tighter than &, so 250 + 10 =
   * 260 becomes 4. state is stored as updateState: 1 requests a full recompute, 2 an untransformed
   * copy with an unbounded box, and 0 nothing.
   */
  final void rotate(int x, int state, int y, int z) {
    try {
      rotationX = 255 & x + rotationX;
      rotationY = 255 & rotationY + y;
      rotateCount++;
      rotationZ = 255 & z + rotationZ;
      updateTransformState((byte)-126);
      this.updateState = state;
    }catch(RuntimeException e) {
      throw ErrorWrapper.wrap(e, "u.P(" + x + ',' + state + ',' + y + ',' + z + ')');
    }
  }

  /**
   * Rotates the current vertices in place by angles 0..255, reading the sine at the angle and the
   * cosine at angle + 256 in Tables.sineTable. Every shift here reduces to 15. Per vertex the
   * order is roll (X-Y), pitch (Y-Z), yaw (X-Z), and applyTransforms passes rotationZ, rotationX
   * and rotationY as those three.
   */
  private final void rotateVertices(int roll, byte check, int pitch, int yaw) {
    try {
      rotateVerticesCount++;
      if(check != -78)
        computeFaceNormals((byte)47);
      for(int v = 0; v < vertexCount; ++v) {
        if(roll != 0) {
          int cos = Tables.sineTable[roll + 256];
          int sin = Tables.sineTable[roll];
          int rotated = cos * currentX[v] + sin * currentY[v] >> 335741903;
          currentY[v] = cos * currentY[v] - sin * currentX[v] >> 611308303;
          currentX[v] = rotated;
        }
        if(pitch != 0) {
          int cos = Tables.sineTable[256 + pitch];
          int sin = Tables.sineTable[pitch];
          int rotated = cos * currentY[v] - sin * currentZ[v] >> -341309745;
          currentZ[v] = cos * currentZ[v] + sin * currentY[v] >> -1110036177;
          currentY[v] = rotated;
        }
        if(yaw != 0) {
          int cos = Tables.sineTable[yaw + 256];
          int sin = Tables.sineTable[yaw];
          int rotated = currentX[v] * cos + currentZ[v] * sin >> -729818673;
          currentZ[v] = cos * currentZ[v] - sin * currentX[v] >> -916930673;
          currentX[v] = rotated;
        }
      }
    }catch(RuntimeException e) {
      throw ErrorWrapper.wrap(e, "u.HA(" + roll + ',' + check + ',' + pitch + ',' + yaw + ')');
    }
  }

  /**
   * Bakes the transform, then sorts faces into count grid cells by the truncated mean X and Z of
   * their corners, returning one submodel per cell. A face whose cell index falls outside
   * 0..count-1 throws, and the exception is wrapped. Each submodel is shared, without bounds,
   * lighting or projection arrays, and takes this model's diffuse and ambience. Its projection
   * arrays are allocated at the end, sized to the vertices actually added.
   */
  final Model[] split(int unusedA, int vertexLimit, int cellWidth, int count, int cellDepth, int columns, boolean skipAttributes, byte check, int unusedB) {
    try{
      bakeTransform(114);
      splitCount++;
      int[] vertexCounts = new int[count];
      int[] faceCounts = new int[count];
      for(int i = 0; i < count; ++i) {
        vertexCounts[i] = 0;
        faceCounts[i] = 0;
      }
      for(int face = 0; face < faceCount; ++face) {
        int totalX = 0;
        int totalZ = 0;
        int indexLen = faceVertexCount[face];
        int[] indexes = faceVertices[face];
        for(int j = 0; j < indexLen; ++j) {
          totalX += vertexX[indexes[j]];
          totalZ += vertexZ[indexes[j]];
        }
        // Example: a triangle with X sum 900 and Z sum 1500, cells 128 wide and 128 deep, and 4
        // columns lands in cell 1500/384 * 4 + 900/384 = 3 * 4 + 2 = 14.
        int cell = totalZ / (cellDepth * indexLen) * columns + totalX / (indexLen * cellWidth);
        vertexCounts[cell] += indexLen;
        faceCounts[cell]++;
      }
      Model[] submodels = new Model[count];
      if(check > -119)
        vertexCount = -83;
      for(int i = 0; i < count; ++i) {
        // The first pass counted corners, which is an upper bound on distinct vertices because
        // findOrAddVertex merges equal coordinates. That count is then capped at vertexLimit.
        if(vertexCounts[i] > vertexLimit)
          vertexCounts[i] = vertexLimit;
        submodels[i] = new Model(vertexCounts[i], faceCounts[i], true, true, true, skipAttributes, true);
        submodels[i].lightDiffuse = lightDiffuse;
        submodels[i].lightAmbience = lightAmbience;
      }
      for(int face = 0; face < faceCount; ++face) {
        int totalX = 0;
        int totalZ = 0;
        int indexLen = faceVertexCount[face];
        int[] indexes = faceVertices[face];
        for(int j = 0; j < indexLen; ++j) {
          totalZ += vertexZ[indexes[j]];
          totalX += vertexX[indexes[j]];
        }
        copyFaceGroup(indexes, face, indexLen, submodels[totalX / (cellWidth * indexLen) + totalZ / (indexLen * cellDepth) * columns], 0);
      }
      for(int i = 0; i < count; ++i)
        submodels[i].allocateProjection(4032);

      return submodels;
    }catch(RuntimeException e) {
      throw ErrorWrapper.wrap(e, "u.W(" + unusedA + ',' + vertexLimit + ',' + cellWidth + ',' + count + ',' + cellDepth + ',' + columns + ',' + skipAttributes + ',' + check + ',' + unusedB + ')');
    }
  }


  /**
   * Folds the current transform into the base vertices and resets every transform parameter to
   * identity: scale and shear to 256, the rest to 0. applyTransforms runs first, so any pending
   * recompute finishes before the copy. On a shared model each copy writes a value onto itself.
   */
  private final void bakeTransform(int check) {
    try {
      bakeTransformCount++;
      applyTransforms(64);
      if(check <= 79)
        return;
      for(int v = 0; v < vertexCount; ++v) {
        vertexX[v] = currentX[v];
        vertexY[v] = currentY[v];
        vertexZ[v] = currentZ[v];
      }
      rotationZ = rotationY = rotationX = 0;
      translateZ = translateY = translateX = 0;
      scaleZ = scaleY = scaleX = 256;
      transformState = 0;
      shearYByX = shearZByX = 256;
      shearYByZ = shearXByZ = 256;
      shearZByY = shearXByY = 256;
    }catch(RuntimeException e) {
      throw ErrorWrapper.wrap(e, "u.F(" + check + ')');
    }
  }

  /**
   * Appends a face whose corners are the given vertex indices. The array itself is stored, so the
   * caller must not change it afterwards. Returns the new face index, or -1 at maxFaces, and flags
   * a full recompute.
   */
  final int addFace(int count, byte check, int[] indexes, int frontFill, int backFill) {
    try {
      addFaceCount++;
      if(faceCount >= maxFaces)
        return -1;
      // integer division fails for invalid check values
      int guard = 18 % ((check - 43) / 56);

      faceVertexCount[faceCount] = count;
      faceVertices[faceCount] = indexes;
      faceFillBack[faceCount] = backFill;
      faceFillFront[faceCount] = frontFill;
      this.updateState = 1;
      return faceCount++;
    }catch(RuntimeException e) {
      throw ErrorWrapper.wrap(e, "u.J(" + count + ',' + check + ',' + (indexes != null ? "{...}" : "null") + ',' + frontFill + ',' + backFill + ')');
    }
  }

  /**
   * Sets absolute angles wrapped into 0..255 and flags a full recompute.
   */
  final void setRotation(int x, int z, int y, byte check) {

    try {
      rotationY = 255 & y;
      setRotationCount++;
      rotationX = 255 & x;
      if(check <= 123)
        maxFaces = -22;
      rotationZ = 255 & z;
      updateTransformState((byte)-99);
      this.updateState = 1;
    }catch(RuntimeException e) {
      throw ErrorWrapper.wrap(e, "u.KA(" + x + ',' + z + ',' + y + ',' + check + ')');
    }
  }

  /**
   * Brings the current vertex arrays up to date according to updateState and then sets it to 0.
   * State 2 copies the base vertices untransformed and sets the bounds to ±9999999, so
   * projectVertices never culls the model. State 1 copies them, runs the stages up to
   * transformState, then calls computeBounds and computeFaceNormals, which relights. State 0 does
   * nothing.
   */
  private final void applyTransforms(int check) {

    try {
      if(updateState == 2) {
        updateState = 0;
        for(int v = 0; v < vertexCount; ++v) {
          currentX[v] = this.vertexX[v];
          currentY[v] = this.vertexY[v];
          currentZ[v] = this.vertexZ[v];
        }
        maxZ = 9999999;
        maxY = 9999999;
        maxX = 9999999;
        maxExtent = 9999999;
        minZ = -9999999;
        minY = -9999999;
        minX = -9999999;
      }else if(updateState == 1) {
        updateState = 0;
        for(int v = 0; v < vertexCount; ++v) {
          currentX[v] = this.vertexX[v];
          currentY[v] = this.vertexY[v];
          currentZ[v] = this.vertexZ[v];
        }
        if(transformState >= 2)
          rotateVertices(rotationZ, (byte)-78, rotationX, rotationY);
        if(transformState >= 3)
          scaleVertices(scaleX, false, scaleY, scaleZ);
        if(transformState >= 4)
          shearVertices(shearXByY, shearZByX, shearYByX, shearXByZ, 32610, shearZByY, shearYByZ);
        // Translation runs last, so rotation, scaling and shearing act about the model's own
        // origin.
        if(transformState >= 1)
          shiftVertices(-117, translateY, translateZ, translateX);

        computeBounds(13393876);
        computeFaceNormals((byte)-120);
      }
      // integer division fails for invalid check values
      int guard = -82 % ((check + 37) / 60);
      applyTransformsCount++;
    }catch(RuntimeException e) {
      throw ErrorWrapper.wrap(e, "u.CA(" + check + ')');
    }
  }

  /**
   * Allocates the camera-space and projected arrays at the current vertexCount. Models built with
   * noProjection need this once their vertices are known.
   */
  private final void allocateProjection(int check) {
    try {
      allocateProjectionCount++;
      viewZ = new int[vertexCount];
      if(check != 4032)
        faceFillBack = null;
      viewX = new int[vertexCount];
      viewY = new int[vertexCount];
      projectedX = new int[vertexCount];
      projectedY = new int[vertexCount];
    }catch(RuntimeException e) {
      throw ErrorWrapper.wrap(e, "u.D(" + check + ')');
    }
  }

  /**
   * For each nonzero factor, adds another axis times factor/256 to the current coordinates in the
   * order shown. Each step sees the results of the earlier ones, so the change zByY makes to Z
   * feeds into xByZ. Example: Y 100 with xByY 64 adds 100 * 64 >> 8 = 25 to X.
   */
  private final void shearVertices(int xByY, int zByX, int yByX, int xByZ, int check, int zByY, int yByZ) {
    try {
      shearVerticesCount++;
      if(check != 32610)
        mergeModels(-66, null, false, -97);
      for(int v = 0; v < vertexCount; ++v) {
        if(xByY != 0)
          currentX[v] += currentY[v] * xByY >> 8;
        if(zByY != 0)
          currentZ[v] += zByY * currentY[v] >> 8;
        if(xByZ != 0)
          currentX[v] += currentZ[v] * xByZ >> 8;
        if(yByZ != 0)
          currentY[v] += yByZ * currentZ[v] >> 8;
        if(zByX != 0)
          currentZ[v] += currentX[v] * zByX >> 8;
        if(yByX != 0)
          currentY[v] += yByX * currentX[v] >> 8;
      }
    }catch(RuntimeException e) {
      throw ErrorWrapper.wrap(e, "u.DA(" + xByY + ',' + zByX + ',' + yByX + ',' + xByZ + ',' + check + ',' + zByY + ',' + yByZ + ')');
    }
  }

  /**
   * Scales by factor/256, so 256 leaves coordinates unchanged and 512 doubles them (100 * 512 >> 8
   * = 200). The shift rounds toward negative infinity, so -1 scaled by 128 stays -1.
   */
  private final void scaleVertices(int sX, boolean check, int sY, int sZ) {
    try {
      if(check)
        faceMinY = null;
      for(int i = 0; i < vertexCount; ++i) {
        currentX[i] = sX * currentX[i] >> 8;
        currentY[i] = currentY[i] * sY >> 8;
        currentZ[i] = sZ * currentZ[i] >> 8;
      }
      scaleVerticesCount++;
    }catch(RuntimeException e) {
      throw ErrorWrapper.wrap(e, "u.LA(" + sX + ',' + check + ',' + sY + ',' + sZ + ')');
    }
  }

  /**
   * Uses the same diffuse and ambience mapping as setLighting. When lit, it then sets a new
   * direction and relights, leaving each face's smooth or flat choice as it was.
   */
  final void relight(int dirY, int dirZ, int check, int ambience, int dirX, int diffuse) {
    try{
      lightAmbience = 256 - 4 * ambience;
      // integer division fails for invalid check values
      int guard = -94 / ((16 - check) / 49);
      lightDiffuse = 1152 - 16 * diffuse;
      relightCount++;
      if(!unlit) {
        lightDirectionZ = dirZ;
        lightDirectionX = dirX;
        lightDirectionY = dirY;
        lightDirectionMagnitude = (int)Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ);
        computeLighting(-30140);
      }
    }catch(RuntimeException e) {
      throw ErrorWrapper.wrap(e, "u.K(" + dirY + ',' + dirZ + ',' + check + ',' + ambience + ',' + dirX + ',' + diffuse + ')');
    }
  }

  /**
   * Moves every current vertex by (dx, dy, dz).
   */
  private final void shiftVertices(int check, int dy, int dz, int dx) {
    try {
      shiftVerticesCount++;
      // integer division fails for invalid check values
      int guard = 37 % ((-47 - check) / 48);
      for(int v = 0; v < vertexCount; ++v) {
        currentX[v] += dx;
        currentY[v] += dy;
        currentZ[v] += dz;
      }
    }catch(RuntimeException e) {
      throw ErrorWrapper.wrap(e, "u.GA(" + check + ',' + dy + ',' + dz + ',' + dx + ')');
    }
  }

  /**
   * Allocates every per-vertex and per-face array at the given capacities and resets the counts
   * and transforms. The optional arrays depend on the switches: faceFlags and faceAttributes need
   * skipFaceAttributes false, per-face boxes need noBounds false, and the normals are skipped only
   * when both unlit and noBounds are set.
   */
  private final void allocateArrays(int check, int vCount, int fCount) {
    try {
      vertexX = new int[vCount];
      faceVertexCount = new int[fCount];
      faceIntensity = new int[fCount];
      if(!skipFaceAttributes) {
        faceFlags = new byte[fCount];
        faceAttributes = new int[fCount];
      }
      faceFillFront = new int[fCount];
      vertexAmbience = new byte[vCount];
      faceTag = new int[fCount];
      vertexZ = new int[vCount];
      vertexIntensity = new int[vCount];
      faceVertices = new int[fCount][];
      // With noProjection set, the view and projection arrays stay null until allocateProjection
      // runs.
      if(!noProjection) {
        projectedX = new int[vCount];
        viewZ = new int[vCount];
        viewY = new int[vCount];
        projectedY = new int[vCount];
        viewX = new int[vCount];
      }
      faceCache = new int[fCount];
      faceFillBack = new int[fCount];
      if(check != 21141)
        return;
      allocateArraysCount++;
      vertexY = new int[vCount];
      shearYByX = 256;
      shearZByX = 256;
      shearYByZ = 256;
      shearXByZ = 256;
      shearZByY = 256;
      shearXByY = 256;
      faceCount = 0;
      translateZ = 0;
      translateY = 0;
      translateX = 0;
      maxFaces = fCount;
      transformState = 0;
      vertexCount = 0;
      rotationZ = 0;
      rotationY = 0;
      rotationX = 0;
      // Shared mode makes the transformed arrays alias the base arrays. Transforms then rewrite
      // the base vertices in place, and the copy in applyTransforms becomes a no-op.
      if(!this.sharedVertices) {
        currentX = new int[vCount];
        currentZ = new int[vCount];
        currentY = new int[vCount];
        // A nonzero client.modelFlag also makes the current arrays alias the base ones.
        if(client.modelFlag != 0) {
          currentZ = vertexZ;
          currentY = vertexY;
          currentX = vertexX;
        }
      }else{
        currentZ = vertexZ;
        currentY = vertexY;
        currentX = vertexX;
      }
      if(!noBounds) {
        faceMinY = new int[fCount];
        faceMaxZ = new int[fCount];
        faceMaxX = new int[fCount];
        faceMinX = new int[fCount];
        faceMaxY = new int[fCount];
        faceMinZ = new int[fCount];
      }
      if(!unlit || !noBounds) {
        normalX = new int[fCount];
        normalZ = new int[fCount];
        normalY = new int[fCount];
      }
      scaleZ = 256;
      scaleY = 256;
      scaleX = 256;
      // These capacities bound addVertex, findOrAddVertex and addFace.
      maxVertices = vCount;
    }catch(RuntimeException e) {
      throw ErrorWrapper.wrap(e, "u.U(" + check + ',' + vCount + ',' + fCount + ')');
    }
  }

  /**
   * Empties the mesh by zeroing both counts. Capacities and array contents remain, so the model
   * can be refilled.
   */
  final void clear(int check) {
    try {
      faceCount = 0;
      clearCount++;
      vertexCount = 0;
      if(check == 21361)
        return;
      setLightDirection(-6, -123, -109, 120);
    }catch(RuntimeException e) {
      throw ErrorWrapper.wrap(e, "u.EA(" + check + ')');
    }
  }

  private final void updateTransformState(byte check) {
    try{
      updateTransformStateCount++;
      // transformState records the highest stage needed. 4 means any shear factor differs from
      // 256, 3 means scale, 2 means rotation, 1 means translation only, and 0 means identity.
      // applyTransforms runs every stage up to that level, so the ordering of these tests matters.
      if(shearXByY == 256 && shearZByY == 256 && shearXByZ == 256 && shearYByZ == 256 && shearZByX == 256 && shearYByX == 256) {
        if(check >= -94)
          copyModel(-88);
        if(scaleX != 256 || scaleY != 256 || scaleZ != 256) {
          transformState = 3;
          return;
        }else if(rotationX != 0 || rotationY != 0 || rotationZ != 0) {
          transformState = 2;
          return;
        }else if(translateX != 0 || translateY != 0 || translateZ != 0) {
          transformState = 1;
          return;
        }else{
          transformState = 0;
          return;
        }
      }else{
        transformState = 4;
      }
    }catch(RuntimeException e) {
      throw ErrorWrapper.wrap(e, "u.B(" + check + ')');
    }
  }

  /**
   * Sizes this model for the combined vertex and face counts of the first count models, then
   * appends every source face in turn. Each source is baked first, which folds its pending
   * transform into its base vertices and resets it. Vertices are shared across all sources through
   * findOrAddVertex, so the total is an upper bound. The light settings of the last source win.
   */
  private final void mergeModels(int check, Model[] models, boolean keepOrigin, int count) {
    try {
      mergeModelsCount++;
      int faces = 0;
      if(check < 121)
        return;
      int vertices = 0;

      for(int m = 0; m < count; ++m) {
        vertices += models[m].vertexCount;
        faces += models[m].faceCount;
      }
      allocateArrays(21141, vertices, faces);

      // With keepOrigin, every source face must have a faceOrigin entry.
      if(keepOrigin)
        faceOrigin = new int[faces][];

      for(int m = 0; m < count; ++m) {
        Model source = models[m];
        source.bakeTransform(114);
        lightDirectionZ = source.lightDirectionZ;
        lightDirectionX = source.lightDirectionX;
        lightDirectionY = source.lightDirectionY;
        lightDirectionMagnitude = source.lightDirectionMagnitude;
        lightDiffuse = source.lightDiffuse;
        lightAmbience = source.lightAmbience;
        for(int face = 0; face < source.faceCount; ++face) {
          int[] indexes = new int[source.faceVertexCount[face]];
          final int[] sourceIndexes = source.faceVertices[face];

          for(int n = 0; n < source.faceVertexCount[face]; ++n) {
            indexes[n] = findOrAddVertex(source.vertexZ[sourceIndexes[n]], source.vertexY[sourceIndexes[n]], (byte)-100, source.vertexX[sourceIndexes[n]]);
          }
          int added = addFace(source.faceVertexCount[face], (byte)118, indexes, source.faceFillFront[face], source.faceFillBack[face]);
          faceIntensity[added] = source.faceIntensity[face];
          faceCache[added] = source.faceCache[face];
          faceTag[added] = source.faceTag[face];
          if(keepOrigin) {
            if(count > 1) {
              // with several sources, the origin starts with the source model index
              faceOrigin[added] = new int[1 + source.faceOrigin[face].length];
              // Example: a face from models[2] whose origin is {7} gets {2, 7}.
              faceOrigin[added][0] = m;
              for(int n = 0; n < source.faceOrigin[face].length; ++n)
                faceOrigin[added][1 + n] = source.faceOrigin[face][n];
            } else {
              faceOrigin[added] = new int[source.faceOrigin[face].length];
              for(int n = 0; n < source.faceOrigin[face].length; ++n)
                faceOrigin[added][n] = source.faceOrigin[face][n];
            }
          }
        }
      }
      updateState = 1;
    }catch(RuntimeException e) {
      throw ErrorWrapper.wrap(e, "u.L(" + check + ',' + (models != null ? "{...}" : "null") + ',' + keepOrigin + ',' + count + ')');
    }
  }

  /**
   * Adds to the translation instead of replacing it, then recomputes transformState and flags a
   * full recompute.
   */
  final void addTranslation(int x, byte check, int y, int z) {
    try {
      translateX += x;
      translateY += y;
      translateZ += z;
      addTranslationCount++;
      updateTransformState((byte)-95);
      updateState = 1;
      if(check == -82)
        return;
      shearVertices(33, -122, 84, -111, -91, -1, 107);
    }catch(RuntimeException e) {
      throw ErrorWrapper.wrap(e, "u.S(" + x + ',' + check + ',' + y + ',' + z + ')');
    }
  }

  /**
   * Fills a 256-entry signed table, one entry per byte value. Each byte is bit-inverted, its top
   * bit gives the sign, the low four bits with an added fifth bit form a base that is shifted left
   * by an amount taken from the higher bits, 132 is subtracted, and the signed result divided by
   * 256 is stored.
   */
  static final byte[] createDecodeTable(byte check) {
    try {
      createTableCount++;
      byte[] table = new byte[256];
      // integer division fails for invalid check values
      int guard = -86 % ((17 - check) / 35);
      for(int value = -128; value < 127; value++) {
        int inverted = ~(byte)value;
        int sign = 0x80 & inverted;
        int sample = (1 + ((0xf & inverted | 0x10) << 1) << ((inverted & 0x7a) >> 4) + 2) - 132;
        if(sign != 0)
          sample = -sample;
        table[BitMask.bitAnd(value, 255)] = (byte)(sample / 256);
      }
      return table;
    }catch(RuntimeException e) {
      throw ErrorWrapper.wrap(e, "u.T(" + check + ')');
    }
  }

  /**
   * Draws one horizontal span of length pixels into pixels from offset, with perspective
   * correction. uNumerator / depth and vNumerator / depth give exact coordinates at the start of
   * each 16-pixel run, and between those points u and v step linearly. Rows are 64 entries apart:
   * v & 0xfc0 picks the row and u >> 6 the column, with nextU clamped to 0..4032. Bits 18-19 of
   * shade are added into u to choose one of four 4096-entry texture blocks, and shade >> 20 shifts
   * each texel right. A resulting 0 leaves the pixel untouched.
   */
  static final void drawTextureSpan(int depthStep, int shadeStep, int offset, int[] texture, int texel, int vStep, int v, byte check,
      int uStep, int depth, int[] pixels, int uNumerator, int length, int shade, int vNumerator, int u) {
    try {
      drawTextureSpanCount++;
      if(length <= 0)
        return;
      if(check < 118)
        drawTextureSpan(-73, -64, -85, null, -4, 100, 80, (byte)-46, 94, -63, null, 15, -27, -33, 117, -37);
      int nextU = 0;
      int nextV = 0;
      if(depth != 0) {
        nextU = uNumerator / depth << 6;
        nextV = vNumerator / depth << 6;
      }
      // shade advances once every four pixels, so its per-pixel step is multiplied by four.
      shadeStep <<= 2;
      if(nextU < 0)
        nextU = 0;
      else if(nextU > 4032)
        nextU = 4032;
      // texture coordinates are corrected for perspective once every 16 pixels
      for(int remaining = length; remaining > 0; remaining -= 16) {
        depth += depthStep;
        u = nextU;
        v = nextV;
        vNumerator += vStep;
        uNumerator += uStep;
        if(depth != 0) {
          nextU = uNumerator / depth << 6;
          nextV = vNumerator / depth << 6;
        }
        if(nextU < 0)
          nextU = 0;
        else if(nextU > 4032)
          nextU = 4032;
        // Example: u 0 and nextU 1600 give an increment of 100 per pixel across the 16 pixels.
        int vIncrement = nextV - v >> 4;
        int uIncrement = nextU - u >> 4;
        u += 0xc0000 & shade;
        int shadeShift = shade >> 20;
        shade += shadeStep;
        // The final partial run draws pixel by pixel and refreshes the shade block and shift after
        // every fourth pixel, matching the unrolled path.
        if(remaining < 16) {
          for(int pixel = 0; pixel < remaining; pixel++) {
            if((texel = texture[(v & 0xfc0) + (u >> 6)] >>> shadeShift) != 0)
              pixels[offset] = texel;
            u += uIncrement;
            v += vIncrement;
            offset++;
            if((3 & pixel) == 3) {
              shadeShift = shade >> 20;
              u = (u & 0xfff) + (shade & 0xc0000);
              shade += shadeStep;
            }
          }
        } else {
          // A full run is unrolled into four groups of four pixels. Between groups, u keeps its
          // low 12 bits and takes the next shade block.
          if((texel = texture[(u >> 6) + (v & 0xfc0)] >>> shadeShift) != 0)
            pixels[offset] = texel;
          u += uIncrement;
          v += vIncrement;
          offset++;
          if((texel = texture[(u >> 6) + (v & 0xfc0)] >>> shadeShift) != 0)
            pixels[offset] = texel;
          offset++;
          v += vIncrement;
          u += uIncrement;
          if((texel = texture[(u >> 6) + (v & 0xfc0)] >>> shadeShift) != 0)
            pixels[offset] = texel;
          u += uIncrement;
          v += vIncrement;
          offset++;
          if((texel = texture[(u >> 6) + (v & 0xfc0)] >>> shadeShift) != 0)
            pixels[offset] = texel;
          offset++;
          v += vIncrement;
          shadeShift = shade >> 20;
          u = ((u + uIncrement) & 0xfff) + (shade & 0xc0000);
          shade += shadeStep;

          if((texel = texture[(v & 0xfc0) + (u >> 6)] >>> shadeShift) != 0)
            pixels[offset] = texel;
          offset++;
          v += vIncrement;
          u += uIncrement;
          if((texel = texture[(v & 0xfc0) + (u >> 6)] >>> shadeShift) != 0)
            pixels[offset] = texel;
          v += vIncrement;
          offset++;
          u += uIncrement;
          if((texel = texture[(u >> 6) + (v & 0xfc0)] >>> shadeShift) != 0)
            pixels[offset] = texel;
          u += uIncrement;
          v += vIncrement;
          offset++;
          if((texel = texture[(v & 0xfc0) + (u >> 6)] >>> shadeShift) != 0)
            pixels[offset] = texel;
          v += vIncrement;
          offset++;
          u = ((u + uIncrement) & 0xfff) + (0xc0000 & shade);
          shadeShift = shade >> 20;
          shade += shadeStep;

          if((texel = texture[(u >> 6) + (v & 0xfc0)] >>> shadeShift) != 0)
            pixels[offset] = texel;
          u += uIncrement;
          v += vIncrement;
          offset++;
          if((texel = texture[(u >> 6) + (v & 0xfc0)] >>> shadeShift) != 0)
            pixels[offset] = texel;
          offset++;
          v += vIncrement;
          u += uIncrement;
          if((texel = texture[(u >> 6) + (v & 0xfc0)] >>> shadeShift) != 0)
            pixels[offset] = texel;
          offset++;
          u += uIncrement;
          v += vIncrement;
          if((texel = texture[(u >> 6) + (v & 0xfc0)] >>> shadeShift) != 0)
            pixels[offset] = texel;
          offset++;
          v += vIncrement;
          u = (shade & 0xc0000) + (0xfff & (u + uIncrement));
          shadeShift = shade >> 20;
          shade += shadeStep;

          if((texel = texture[(u >> 6) + (v & 0xfc0)] >>> shadeShift) != 0)
            pixels[offset] = texel;
          offset++;
          u += uIncrement;
          v += vIncrement;
          if((texel = texture[(v & 0xfc0) + (u >> 6)] >>> shadeShift) != 0)
            pixels[offset] = texel;
          v += vIncrement;
          offset++;
          u += uIncrement;
          if((texel = texture[(v & 0xfc0) + (u >> 6)] >>> shadeShift) != 0)
            pixels[offset] = texel;
          u += uIncrement;
          v += vIncrement;
          offset++;
          if((texel = texture[(v & 0xfc0) + (u >> 6)] >>> shadeShift) != 0)
            pixels[offset] = texel;
          offset++;
        }
      }
    }catch(RuntimeException e) {
      throw ErrorWrapper.wrap(e, "u.H(" + depthStep + ',' + shadeStep + ',' + offset + ',' + (texture != null ? "{...}" : "null") + ',' + texel + ',' + vStep + ',' + v + ',' + check + ',' + uStep + ',' + depth + ',' + (pixels != null ? "{...}" : "null") + ',' + uNumerator + ',' + length + ',' + shade + ',' + vNumerator + ',' + u + ')');
    }
  }

  /**
   * Scale factors, where 256 means 1.0, reset to 256 by allocateArrays and bakeTransform.
   */
  private int scaleX;
  /**
   * Each static field ending in Count is incremented by its matching method.
   */
  static int setRotationCount;
  static int allocateProjectionCount;
  /**
   * Per-face normals with unit length near 256, written by computeFaceNormals and read by
   * computeLighting.
   */
  private int[] normalX;
  private int shearYByZ;
  static int updateTransformStateCount;
  int[] faceTag;
  static int setVertexAmbienceCount;
  static int copyStateCount;
  /**
   * Widest single-face span along any axis, from computeBounds, or 9999999 after an untransformed
   * update.
   */
  private int maxExtent;
  private int maxX;
  static int addTranslationCount;
  byte[] faceFlags;
  static int copySharedCount;
  /**
   * Set by projectVertices, and false when the model's box lies outside the clip limits.
   */
  boolean visible;
  private int[] faceMaxX;
  private int lightDiffuse;
  static int addFaceCount;
  int[] faceVertexCount;
  static int readBase64Count;
  private int minY;
  static String[] strings = new String[100];
  static int rotateVerticesCount;
  int[][] faceVertices;
  static int scaleVerticesCount;
  private int maxY;
  /**
   * Transformed coordinates rebuilt from the base arrays by applyTransforms. In shared mode they
   * are the base arrays.
   */
  private int[] currentZ;
  private int rotationZ;
  byte[] vertexAmbience;
  static int setLightDirectionCount;
  private int[] faceMaxZ;
  int[] viewY;
  private int shearZByX;
  /**
   * Per-vertex lighting for smooth faces, written by computeLighting and copied by copyFaceGroup.
   */
  int[] vertexIntensity;
  static int shearVerticesCount;
  static int removeLastCount;
  int[] projectedY;
  boolean marked;
  static int clearCount;
  static int copyFaceGroupCount;
  static int splitCount;
  int[] viewX;
  int[] viewZ;
  private int translateZ;
  private int translateX;
  int lightAmbience;
  int vertexCount;
  private int lightDirectionY;
  static int mergeModelsCount;
  int[] vertexX;
  private int shearXByZ;
  static int findOrAddVertexCount;
  /**
   * Per-face origin chains of source model and face indices, carried through merges when
   * keepOrigin is set.
   */
  private int[][] faceOrigin;
  static int relightCount;
  static int applyTransformsCount;
  private int[] faceMinZ;
  private int shearYByX;
  int key;
  private int rotationX;
  private int[] currentY;
  static int setTranslationCount;
  /**
   * Integer length of the light direction, which scales the divisor in computeLighting.
   */
  private int lightDirectionMagnitude;
  private int scaleZ;
  int[] projectedX;
  int[] vertexZ;
  /**
   * 0 means the current arrays are up to date, 1 requests a full transform and recompute, and 2 an
   * untransformed copy with an unbounded box.
   */
  int updateState;
  private int[] faceMinY;
  private int[] vertexY;
  private int shearZByY;
  /**
   * Capacity from allocateArrays. addVertex and findOrAddVertex return -1 at this limit, as
   * addFace does at maxFaces.
   */
  private int maxVertices;
  static int projectVerticesCount;
  int index;
  private boolean noProjection;
  int[] faceFillFront;
  static int addVertexCount;
  private boolean sharedVertices;
  static int createTableCount;
  int[] faceFillBack;
  private int lightDirectionZ;
  private int maxZ;
  /**
   * When true, the lighting methods return early, and normals exist only if bounds are kept.
   */
  private boolean unlit;
  static int setLightingCount;
  private int lightDirectionX;
  int[] faceAttributes;
  private int[] normalZ;
  private int transformState;
  private int minZ;
  private int[] currentX;
  private int rotationY;
  private int minX;
  private int[] normalY;
  static int computeFaceNormalsCount;
  int faceCount;
  static int copyModelCount;
  /**
   * Set to 12345678 by every constructor. A faceIntensity equal to it marks a smooth face, and the
   * decoders map their own markers to it.
   */
  private int magic;
  private int[] faceMaxY;
  private int maxFaces;
  /**
   * When true, no per-face boxes are allocated or written.
   */
  private boolean noBounds;
  private int scaleY;
  private int[] faceMinX;
  static int computeLightingCount;
  boolean skipFaceAttributes;
  static int computeBoundsCount;
  /**
   * Reset to -1 for every face by computeFaceNormals, and otherwise only copied between models
   * here.
   */
  int[] faceCache;
  static int bakeTransformCount;
  private int shearXByY;
  static int drawTextureSpanCount;
  static int shiftVerticesCount;
  boolean selected;
  static int rotateCount;
  private int translateY;
  static int allocateArraysCount;
  /**
   * Flat intensity from computeLighting, or magic for smooth faces whose shading comes from
   * vertexIntensity.
   */
  int[] faceIntensity;
  /**
   * Byte cursor of readBase64, advancing by three per value plus any skipped line breaks.
   */
  private int readPosition;
}
