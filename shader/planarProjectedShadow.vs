// the shadow matrix is already multiplied onto the modelview
void main() {
	gl_Position = ftransform();
}
